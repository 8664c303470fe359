package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.Nullable;

/**
 * Filter of contact listings.
 */
public class ContactQuery {
	/** Only these contact ids; null means any id, an empty array matches nothing. */
	@Nullable
	public String[] ids;

	/** Only contacts with at least one number or URI. */
	public boolean onlyWithPhoneNumbers;
}
