/*
 * A value type around a string id: equality, hash and text form all come from the string alone, so
 * two instances with the same id work as the same map key.
 */
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

/**
 * Identifies a contact record of the library. For the address book it is the system contact id.
 */
public class ContactId {
	@NonNull
	public final String id;

	public ContactId(@NonNull String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContactId && id.equals(((ContactId) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		return id;
	}
}
