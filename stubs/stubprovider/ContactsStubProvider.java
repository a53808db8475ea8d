// Stand-in for the device's contacts provider (com.android.contacts), which Robolectric lacks: raw
// contacts (one contact each) and their data rows (name, phones, emails) in an SQLite database,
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

public class ContactsStubProvider extends ContentProvider {

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    /** Raw contacts seen as contacts: a contact's id is its raw contact's. */
    private static final String CONTACTS = "(SELECT _id, _id AS contact_id, display_name FROM raw_contacts)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, display_name TEXT)");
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
            table = "(SELECT raw_contact_id AS contact_id, data1 FROM data WHERE mimetype = '" + PHONE + "')";
        } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            table = "(SELECT raw_contact_id AS contact_id, data1 FROM data WHERE mimetype = '" + EMAIL + "')";
        } else {
            table = CONTACTS;
        }
        return db.query(table, projection, where(selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, values));
        }
        long id = db.insert("data", null, values);
        if (NAME.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            ContentValues name = new ContentValues();
            name.put("display_name", values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            db.update("raw_contacts", name, "_id = ?", new String[] {values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String ids = "SELECT _id FROM " + CONTACTS + " WHERE " + where(selection);
        db.delete("data", "raw_contact_id IN (" + ids + ")", selectionArgs);
        return db.delete("raw_contacts", "_id IN (" + ids + ")", selectionArgs);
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
