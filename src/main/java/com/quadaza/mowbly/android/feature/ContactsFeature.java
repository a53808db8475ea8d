/*
 * Reads, adds, deletes and shows device contacts through the contacts provider. Reads go through
 * query, which lists the matching aggregate contacts and, through toContact and values, runs two
 * more queries per contact for its phone numbers and email addresses. saveContact writes one raw
 * contact and its data rows in a single batch, then maps the raw id to its contact id, so the ids
 * it returns match the ones findContact and deleteContact use. Picking takes two steps:
 * pickContact keeps its callback id in a field, and onActivityResult answers it when the picker
 * returns.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

import java.util.ArrayList;

/**
 * The device's contacts for pages. A contact is {id, name, phones[], emails[]}.
 */
public class ContactsFeature extends BaseFeature {

    public static final String NAME = "contacts";
    /**
     * 13 keeps pick results apart from CameraFeature's 11 and 12, since every feature sees every
     * activity result.
     */
    protected static final int REQUEST_PICK_CONTACT = 13;

    private String pickCallbackId;

    public ContactsFeature() {
        super(NAME);
    }

    /**
     * Uses the application context, so these queries need no activity.
     */
    private static ContentResolver resolver() {
        return Mowbly.applicationContext.getContentResolver();
    }

    /**
     * Selects valueColumn from the rows of uri whose contactColumn equals the id, in the
     * provider's order; no rows or a null cursor give an empty array.
     */
    private static JsonArray values(long contactId, Uri uri, String contactColumn, String valueColumn) {
        JsonArray values = new JsonArray();
        Cursor cursor = resolver().query(uri, new String[] {valueColumn}, contactColumn + " = ?",
                new String[] {String.valueOf(contactId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
            cursor.close();
        }
        return values;
    }

    private static JsonObject toContact(long id, String name) {
        JsonObject contact = new JsonObject();
        contact.addProperty("id", String.valueOf(id));
        contact.addProperty("name", name);
        contact.add("phones", values(id, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER));
        contact.add("emails", values(id, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS));
        return contact;
    }

    /**
     * For n matching contacts this makes 1 + 2n provider queries: one for the list and two per
     * contact.
     */
    private static JsonArray query(String selection, String[] selectionArgs) {
        JsonArray contacts = new JsonArray();
        Cursor cursor = resolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contacts.add(toContact(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * The contacts whose name holds the filter.
     */
    @Method(async = true, args = {
            @Argument(name = "filter", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response findContact(String filter, JsonObject options) {
        // The filter sits between two % wildcards, e.g. "ann" becomes "%ann%" and matches
        // "Joanna"; a null filter gives "%%", which matches any contact that has a name.
        return Responses.ok(query(ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[] {"%" + (filter != null ? filter : "") + "%"}));
    }

    /**
     * Adds the contact {name, phones[], emails[]}; the result is its contact id (not its raw contact's).
     */
    @Method(async = true, args = {@Argument(name = "info", type = JsonObject.class)})
    public Response saveContact(JsonObject contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Operation 0 creates the raw contact with no account; every later row points back to it
        // through back-reference index 0.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // A missing name throws here, before the try, and the binder's call turns that into a
        // failed response.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.get("name").getAsString()).build());
        // Phones and emails are optional, and a missing array adds no rows.
        addData(operations, contact.getAsJsonArray("phones"), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER);
        addData(operations, contact.getAsJsonArray("emails"), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS);
        try {
            // The first result belongs to operation 0, so its uri is the new raw contact's.
            Uri rawContact = resolver().applyBatch(ContactsContract.AUTHORITY, operations)[0].uri;
            // The raw contact's CONTACT_ID is the aggregate contact id that the provider assigned
            // to it.
            Cursor cursor = resolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts._ID + " = ?", new String[] {String.valueOf(ContentUris.parseId(rawContact))}, null);
            cursor.moveToFirst();
            long contactId = cursor.getLong(0);
            cursor.close();
            return Responses.ok(String.valueOf(contactId));
        } catch (Exception e) {
            // Any failure of the batch or of the lookup comes back as a failed response with the
            // exception's message.
            return Responses.failed(e.getMessage());
        }
    }

    private static void addData(ArrayList<ContentProviderOperation> operations, JsonArray values, String mimeType, String column) {
        if (values == null) {
            return;
        }
        // Adds one data row per array element, and each element is read with getAsString.
        for (JsonElement value : values) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                    .withValue(column, value.getAsString()).build());
        }
    }

    @Method(async = true, args = {@Argument(name = "id", type = String.class)})
    public Response deleteContact(String id) {
        // Deletes every raw contact under that contact id; a count of 0 means nothing matched and
        // gives a failed response.
        int deleted = resolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] {id});
        return deleted > 0 ? Responses.ok(true) : Responses.failed("No contact " + id);
    }

    /**
     * Lets the user pick a contact; the callback gets it.
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "filter", type = JsonArray.class),
            @Argument(name = "multiple", type = boolean.class),
            @Argument(name = "chooseProperty", type = boolean.class),
            @Argument(name = "performDefaultAction", type = boolean.class)
    })
    public Response pickContact(JsonArray fields, boolean multiple, boolean chooseProperty, boolean performDefaultAction, String callbackId) {
        // Only the last pending pick is kept; onActivityResult sends its reply and then clears it.
        pickCallbackId = callbackId;
        PageActivity activity = ((FeatureBinder) binder).getActivity();
        // The static flag on PageActivity is raised before leaving for the contacts app, as
        // viewContact also does.
        PageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = true;
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK_CONTACT);
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_CONTACT) {
            return;
        }
        Response response;
        // A cancelled pick, or one without an intent or data uri, gives code -1.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            response = new Response();
            response.setCode(-1);
            response.setError("Activity cancelled");
        } else {
            // The returned uri ends in the contact id, which goes through the same query that
            // findContact uses, so the callback gets the same {id, name, phones, emails} shape.
            JsonArray picked = query(ContactsContract.Contacts._ID + " = ?",
                    new String[] {String.valueOf(ContentUris.parseId(data.getData()))});
            // A contact that no longer exists at lookup time gives "Contact not found".
            response = picked.size() > 0 ? Responses.ok(picked.get(0)) : Responses.failed("Contact not found");
        }
        ((FeatureBinder) binder).onAsyncMethodResult(pickCallbackId, response, getCallingPageName());
        pickCallbackId = null;
    }

    /**
     * Shows the contact in the contacts app.
     */
    @Method(async = true, args = {@Argument(name = "id", type = String.class)})
    public Response viewContact(String id) {
        PageActivity activity = ((FeatureBinder) binder).getActivity();
        PageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = true;
        // The view uri is the contacts uri with the id appended; the reply is ok(true) as soon as
        // the activity starts, and no result is awaited.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        return Responses.ok(true);
    }
}
