/*
 * Answers contact questions about a call's remote party and about starred contacts by querying
 * Android's contacts provider. isFavouriteContact chains isInContacts and isContactStarred on the
 * same contact id. Without READ_CONTACTS, the provider queries return false or an empty list.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtil {
	private static final Log LOG = new Log(ContactsUtil.class);

	public static boolean isInContacts(CallEvent event) {
		// Gives false for a null event, no remote users, a null remote user, a missing contact id,
		// or an empty id string.
		if (event == null || event.getRemoteUserCount() == 0) return false;
		RemoteUser remoteUser = event.getRemoteUser();
		if (remoteUser == null || remoteUser.toStreamParty().contactId == null) return false;
		return !remoteUser.toStreamParty().contactId.id.isEmpty();
	}

	public static boolean isFavouriteContact(CallEvent event) {
		if (event == null) return false;

		if (!isInContacts(event)) return false;

		// getRemoteUser and contactId are non-null here because isInContacts already passed.
		return isContactStarred(event.getRemoteUser().toStreamParty().contactId.id);
	}

	public static List<String> getStarredContacts() {
		List<String> contacts = new ArrayList<>();
		if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) return contacts;
		String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.STARRED};
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		// Only starred rows are returned. Each row's _ID is added as a string, in the provider's
		// default order because sortOrder is null.
		String selection = ContactsContract.Contacts.STARRED + "='1'";
		Cursor cursor = AndroidUtil.getContext().getContentResolver().query(uri, projection, selection, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				contacts.add(contactID);
			}
		}
		// The cursor is closed whether or not it held rows.
		if (cursor != null) cursor.close();
		return contacts;
	}

	public static boolean isContactStarred(String contactId) {
		if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) return false;
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED};
		// Both conditions must match, so for id "42" a single row means starred and zero rows
		// means not starred. The id is bound as an argument rather than joined into the SQL.
		String selection = ContactsContract.Contacts.STARRED + "='1' AND " + ContactsContract.Contacts._ID + "=?";
		String[] selectionArgs = new String[]{String.valueOf(contactId)};
		Cursor cursor = AndroidUtil.getContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (cursor != null) {
			boolean isFavourite = cursor.getCount() > 0;
			cursor.close();
			return isFavourite;
		} else {
			return false;
		}
	}

	public static boolean isContactSourceConfigured(ContactSource contactSource) {
		for (ContactSource s : Instance.Contacts.getSources()) {
			// This is a linear equals scan over the configured sources; contactSource must be
			// non-null because equals is called on it.
			if (contactSource.equals(s)) return true;
		}
		return false;
	}

}
