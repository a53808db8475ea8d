// Stand-in for the device's contacts provider (com.android.contacts), which Robolectric lacks:
// contacts, raw contacts (one a contact) and their data rows (name, phones, emails) in an SQLite
// database, contact ids running apart from raw contact ids as on a device,
// answering the URIs and columns of ContactsContract that the app uses. Runs register it with
// Robolectric.setupContentProvider.
package stubprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Unlike Android's contacts provider, each inserted raw contact gets a new contact of its own with
 * no aggregation, and a contact's display name is set only when a StructuredName data row is
 * inserted. Deleting removes the matching raw contacts together with their contacts and data at
 * once instead of marking them deleted. Update changes nothing and returns 0, getType gives null,
 * and phone and email queries offer only contact_id and data1.
 */
public class ContactsStubProvider extends ContentProvider {

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('contacts', 1000)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        return true;
    }

    private static String where(String selection) {
        return selection == null ? "1" : "(" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            table = "(SELECT contact_id, data1 FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id WHERE mimetype = '" + PHONE + "')";
        } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            table = "(SELECT contact_id, data1 FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id WHERE mimetype = '" + EMAIL + "')";
        } else if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            table = "raw_contacts";
        } else {
            table = "contacts";
        }
        return db.query(table, projection, where(selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            ContentValues raw = new ContentValues(values);
            raw.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
            return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, raw));
        }
        long id = db.insert("data", null, values);
        if (NAME.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            ContentValues name = new ContentValues();
            name.put("display_name", values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            db.update("contacts", name, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                    new String[] {values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where(selection) + ")", selectionArgs);
        db.delete("contacts", "_id IN (SELECT contact_id FROM raw_contacts WHERE " + where(selection) + ")", selectionArgs);
        return db.delete("raw_contacts", where(selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
