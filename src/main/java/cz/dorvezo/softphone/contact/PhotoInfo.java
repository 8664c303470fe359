/*
 * An immutable pair that links a contact id to its photo file, both set once in the constructor.
 */
package cz.dorvezo.softphone.contact;

import java.io.File;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A contact's photo file, keyed by the contact it belongs to.
 */
public class PhotoInfo {
	public final ContactId contactId;
	public final File path;

	public PhotoInfo(ContactId contactId, File path) {
		this.contactId = contactId;
		this.path = path;
	}
}
