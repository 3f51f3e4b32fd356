/*
 * Reads contacts through ContactsContract. pickContact starts the contacts picker with the
 * caller's request code, and the URI it returns is meant for getContactPhoneNumbers, which lists
 * the contact's name and numbers.
 */
package com.elvalio.itelswitchplus.activity.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactWrapperImpl extends ContactWrapper {
    @Override
    public List<String> getContactPhoneNumbers(Context activity, Uri contactData) {
        // Result layout: index 0 is the display name, and each later entry is one phone number.
        // The list is empty when the URI matches no row or the contact has no phone number.
        List<String> contact = new ArrayList<>();
        ContentResolver cr = activity.getContentResolver();

        Cursor c = cr.query(contactData, null, null, null, null);
        if (c.moveToFirst()) {
            String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            // HAS_PHONE_NUMBER is compared as the string "1". Any other value skips both the name
            // and the numbers.
            if (hasPhone.equals("1")) {
                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contact.add(name);
                // Phone rows are selected by the contact's _ID. A contact with two numbers gives
                // [name, number1, number2].
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = " + id, null, null);
                int phoneNumIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (phones.moveToNext()) {
                    contact.add(phones.getString(phoneNumIndex));
                }
                phones.close();
            }
        }
        c.close();
        return contact;
    }

    @Override
    public void pickContact(Activity parent, int requestCode) {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        parent.startActivityForResult(contactPickerIntent, requestCode);
    }
}
