/*
 * Does the same work through the older Contacts provider. The picker lists phone entries, and the
 * lookup reads the NUMBER column of the first row of the picked URI.
 */
package com.elvalio.itelswitchplus.activity.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactWrapperImpl_16 extends ContactWrapper {

	@Override
	public List<String> getContactPhoneNumbers(Context activity, Uri contactData) {
		List<String> contact = new ArrayList<String>();
		String[] projection = new String[] {Contacts.People.NUMBER };
		Cursor cursor = activity.getContentResolver().query(contactData, projection, null, null, null);
		cursor.moveToFirst();
		
		int column = cursor.getColumnIndex(Contacts.People.NUMBER);
		// The list always has two entries: an empty string at index 0, then the picked number at
		// index 1.
		String number = "";
		contact.add(number);
		number = cursor.getString(column);
		contact.add(number);
		cursor.close();
		return contact;
	}
	
	@Override
	public void pickContact(Activity parent, int requestCode) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
		parent.startActivityForResult(contactPickerIntent, requestCode);
	}
}
