/*
 * Stores a party's name, address and matched contact without changing them, and turns them into a
 * StreamParty for looking up or creating its stream.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The other party of an event, with the contact it was matched to.
 */
public class RemoteUser {
	@Nullable
	private final String mDisplayName;
	@Nullable
	private final String mTransportUri;
	@Nullable
	private final ContactId mContactId;

	public RemoteUser(@Nullable String displayName, @Nullable String transportUri, @Nullable ContactId contactId) {
		mDisplayName = displayName;
		mTransportUri = transportUri;
		mContactId = contactId;
	}

	/** @return the name, possibly empty when none is known. */
	public String getDisplayName() {
		// A null name is returned as "", so callers never get null.
		return mDisplayName == null ? "" : mDisplayName;
	}

	@Nullable
	public String getTransportUri() {
		return mTransportUri;
	}

	@Nullable
	public ContactId getContactId() {
		return mContactId;
	}

	@NonNull
	public StreamParty toStreamParty() {
		// The new party carries the contact id over, so it need not be matched again, and a
		// missing name arrives as "".
		StreamParty party = new StreamParty();
		party.displayName = getDisplayName();
		party.contactId = mContactId;
		party.setCurrentTransportUri(mTransportUri);
		return party;
	}
}
