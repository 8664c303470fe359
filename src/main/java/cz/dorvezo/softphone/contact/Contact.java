/*
 * Reads a contact's fields from a nullable Xml element, by child name. Every getter goes through
 * value(), which gives null when there is no element. The ringtone and photo map empty values to
 * null, and the display name maps null to "".
 */
package cz.dorvezo.softphone.contact;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.io.File;

/**
 * GUI view of a library contact record (the {@code <contact>} element). A null record, as
 * Instance.Contacts.get gives for an unknown id, reads as a contact with no values.
 */
public class Contact {
	@Nullable
	private final Xml mEntry;

	public Contact(@Nullable Xml entry) {
		mEntry = entry;
	}

	@Nullable
	private String value(String name) {
		return mEntry == null ? null : mEntry.getChildValue(name);
	}

	/**
	 * @return the custom ringtone URI, or null for the default one
	 */
	@Nullable
	public String getRingtone() {
		String ringtone = value("ringtone");
		return TextUtils.isEmpty(ringtone) ? null : ringtone;
	}

	@Nullable
	public ContactId getContactId() {
		String id = value("id");
		// Only a null id maps to null; an empty id still makes a ContactId.
		return id == null ? null : new ContactId(id);
	}

	public String getDisplayName() {
		String name = value("displayName");
		return name == null ? "" : name;
	}

	@Nullable
	public File getPhotoPath() {
		String photo = value("photo");
		return TextUtils.isEmpty(photo) ? null : new File(photo);
	}
}
