/*
 * Holds the contact id of one search hit; StreamParty.match reads it.
 */
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A contact that a search found.
 */
public class IndexMatch {
	@NonNull
	public final ContactId document;

	public IndexMatch(@NonNull ContactId document) {
		this.document = document;
	}
}
