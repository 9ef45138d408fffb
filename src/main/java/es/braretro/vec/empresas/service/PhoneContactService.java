/*
 * Reads phone contacts from the Android contacts provider through the stored Context's
 * ContentResolver and turns rows into Contact objects. getPhoneContacts lists every phone-number
 * row sorted by display name, strips blanks from the number and keeps only rows whose number
 * parses as a long. getContact fetches one row by contact id and raw contact id and falls back to
 * a placeholder Contact. getContactPhoto decodes the contact's photo stream. Missing names and
 * numbers are replaced by EMPTY_CONTACT_DATA, and each query's cursor is closed once its rows are
 * read.
 */
package es.braretro.vec.empresas.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhoneContactService {


    /**
     * Placeholder for a missing name or number; as a number it never parses, so getPhoneContacts
     * drops rows that carry it.
     */
    public static final String EMPTY_CONTACT_DATA = "EMPTY";

    private Context context;


    public PhoneContactService(Context context){
        this.context = context;
    }


    public List<Contact> getPhoneContacts() throws EasyConferenceException {

        ArrayList<Contact> phoneContacts = new ArrayList<Contact>();

        String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // The provider returns one row per phone number, so a contact with two numbers yields two
        // Contacts sharing the contact id. Sorting ignores case.
        Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null, 
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC"
                );
         
        while (phones.moveToNext()){
            
            String rawContactId = phones.getString(
                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
                    );

            String contactId = phones.getString(
                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    );

            String contactName = phones.getString(
                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    );
            if (contactName == null) contactName = EMPTY_CONTACT_DATA;


            String phoneNumber = phones.getString(
                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    );
            if (phoneNumber == null) phoneNumber = EMPTY_CONTACT_DATA;
            // Blanks are removed from the stored number, e.g. "+34 600 111 222" becomes
            // "+34600111222".
            phoneNumber = StringUtil.remove(phoneNumber, ' ');


            // Now, after removing blanks, if phone number begins with '+', remove it
            String phoneValue = phoneNumber;
            String rawPhoneValue = StringUtil.remove(phoneValue, ' ');
            // Only the numeric check loses the leading plus; the Contact keeps it. For
            // "+34600111222" the check parses "34600111222".
            if (rawPhoneValue.startsWith("+")) { phoneValue = phoneNumber.substring(1); }

            try {

                // The parsed value is discarded; this only validates. Dashes, parentheses, the
                // EMPTY placeholder or more than 19 digits make it throw, and the row is logged
                // and skipped.
                Long.parseLong(phoneValue);

                Contact contact = new Contact(contactId, contactName, phoneNumber, "");
                contact.setRawId(rawContactId);
                phoneContacts.add(contact);

            } catch (NumberFormatException e){

                DebugLogger.getInstance().warning(
                            getClass(), "getPhoneContacts()",
                            "Contact: " + contactId + ", " + contactName + ", " + phoneNumber + " not valid."
                        );

            }

        }
        phones.close();

        return phoneContacts;

    }


    /**
     * Finds the raw contact id in the Data table by matching both display name and contact id,
     * passed as selection arguments; returns the first row's id, or null when nothing matches.
     */
    private String getRawContactId(String contactId, String contactName){

        String rawId = null;

        final String[] PROJECTION = new String[] {
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME
        };


        final String CONDITION = ContactsContract.Data.DISPLAY_NAME + "=?" + " AND "
                              + ContactsContract.Data.CONTACT_ID + "=?";

        Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    PROJECTION,
                    CONDITION,
                    new String[] { String.valueOf(contactName), String.valueOf(contactId) },
                    ContactsContract.Data.DISPLAY_NAME
                );

        if (cursor.moveToNext()){

            rawId = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)
                    );

        }
        cursor.close();

        return rawId;

    }


    public Contact getContact(long id, long rawId) throws EasyConferenceException {

        DebugLogger.getInstance().debug(getClass(), "getContact()", "Getting contact from id: " + id);

        String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Both ids are longs, so concatenating them into the selection gives plain numeric
        // comparisons.
        String SELECTION = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id
                + " AND " + ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=" + rawId;
        
        Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION,
                    SELECTION,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                );

        Contact contact;
        // Only the first matching row is read.
        if (phones.moveToNext()){

            String contactId = phones.getString(
                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    );

            String contactName = phones.getString(
                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    );
            if (contactName == null) contactName = EMPTY_CONTACT_DATA;


            String phoneNumber = phones.getString(
                        phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    );
            if (phoneNumber == null) phoneNumber = EMPTY_CONTACT_DATA;
            phoneNumber = StringUtil.remove(phoneNumber, ' ');

            contact = new Contact(contactId, contactName, phoneNumber, "");

        } else {

            // When no row matches, a placeholder with the requested id and EMPTY name and number
            // is returned instead of null.
            contact = new Contact(""+id, EMPTY_CONTACT_DATA, EMPTY_CONTACT_DATA, "");

        }
        phones.close();

        return contact;

    }


    public Bitmap getContactPhoto(ContentResolver contentResolver, long contactId) {

        // The photo is looked up through the contact's URI, built from Contacts.CONTENT_URI plus
        // the id, using the resolver passed in rather than the stored Context.
        Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactPhotoUri);
        // BitmapFactory returns null when the data cannot be decoded, so callers must handle a
        // null photo.
        Bitmap photo = BitmapFactory.decodeStream(photoDataStream);

        return photo;

    }

}
