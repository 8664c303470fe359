/*
 * Names a contact source by its text. from returns the shared ADDRESS_BOOK instance for the
 * address book's value, and wraps any other non-empty value in a new object. Because equals and
 * hashCode use only the value, two objects for the same server source still compare equal.
 */
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where contacts come from: the phone's address book or a source the server provides. Two
 * sources are equal when their values are.
 */
public class ContactSource {
	public static final ContactSource ADDRESS_BOOK = new ContactSource("address_book");

	@NonNull
	public final String value;

	private ContactSource(@NonNull String value) {
		this.value = value;
	}

	/** @return null for a null or empty value. */
	@Nullable
	public static ContactSource from(@Nullable String value) {
		if (value == null || value.isEmpty()) return null;
		return ADDRESS_BOOK.value.equals(value) ? ADDRESS_BOOK : new ContactSource(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContactSource && value.equals(((ContactSource) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
