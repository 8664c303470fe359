/*
 * Triggers the library's address book sync, with a static flag that stops the sync from starting
 * itself again.
 */
package cz.dorvezo.softphone.contact;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.util.ContactUtil;

/**
 * Keeps the library's copy of the address book in step with the system contacts.
 */
public class ContactInsertUtil {

	/**
	 * True while a sync runs, so the change it reports does not start another one.
	 */
	private static boolean sSyncing;

	/**
	 * Re-reads the address book into the library when that source is configured (the library
	 * reads it only with the contacts permission).
	 */
	public static void maybeStartContactSync() {
		// A call made while a sync runs returns at once. The flag is cleared in finally, so a sync
		// that throws does not block later ones.
		if (sSyncing || !ContactUtil.isAddressBookEnabled())
			return;
		sSyncing = true;
		try {
			Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
		} finally {
			sSyncing = false;
		}
	}
}
