/*
 * Checks how the selected contact source is resolved and when several sources count as multiple.
 * It also checks how incoming callers are matched to address-book contacts and starred entries,
 * and how MediaType converts to and from MIME strings and MediaStore codes. Each test starts the
 * app from provisioning XML, adds contacts or calls through Instance.Remote, and then asserts
 * through ContactUtil, ContactsUtil, GuiContactSource or MediaType. The nested Starred provider is
 * registered under the contacts authority, so favourite lookups read the single row it returns.
 */
package cz.dorvezo.message;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestApp;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.ContactUtil;
import cz.dorvezo.softphone.util.GuiContactSource;
import cz.dorvezo.softphone.util.MediaType;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSourcesTest {
	/**
	 * A source other than the address book, shared by the tests. It only counts as an existing
	 * source once a contact has been added to it.
	 */
	private static final ContactSource COMPANY = ContactSource.from("company");

	/** The system contacts provider, holding one starred contact. */
	public static class Starred extends ContentProvider {
		/**
		 * Static, so the provider instance that Robolectric creates sees the id the test assigned.
		 * It must be set before the provider is queried.
		 */
		static String sId;

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor is built from the caller's own projection, so its column count always
			// matches what the queried code asked for. When nothing matches, it returns empty.
			MatrixCursor cursor = new MatrixCursor(projection);
			// A row is returned only for a selection that filters on starred '1' and either has no
			// arguments or has sId as its first argument. A lookup for Ben's id therefore finds
			// nothing, while a query for all starred contacts returns Ann.
			if (selection.contains(ContactsContract.Contacts.STARRED + "='1'") && (args == null || args[0].equals(sId))) {
				Object[] row = new Object[projection.length];
				// Only the first projected column is filled, with the contact id; all other
				// columns stay null.
				row[0] = sId;
				cursor.addRow(row);
			}
			return cursor;
		}

		/**
		 * The write and type operations do nothing, because these tests only ever query.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void selectedSourceIsTheStoredOneWhileValidElseTheFirst() throws Exception {
		// The one-account setup leaves the address book as the only source, so it is the selection
		// and there is no choice between sources.
		TestApp.start(TestApp.ONE_ACCOUNT);
		SoftphoneGuiContext context = SoftphoneGuiContext.instance();
		assertSame(ContactSource.ADDRESS_BOOK, ContactUtil.getSelectedSource());
		assertTrue(ContactUtil.isAddressBookEnabled());
		assertFalse(ContactUtil.isMultipleContactSources());
		// Adding Ann creates the company source, which is what makes a second source exist.
		Instance.Remote.addContact(COMPANY, "Ann", "100");
		// The stored selection is a source name. It is resolved back to the source while that
		// source exists.
		context.selectedContactSource.set("company");
		assertEquals(COMPANY, ContactUtil.getSelectedSource());
		assertTrue(ContactUtil.isMultipleContactSources());
		// A stored name that matches no source falls back to the first source, the address book.
		context.selectedContactSource.set("gone");
		assertSame(ContactSource.ADDRESS_BOOK, ContactUtil.getSelectedSource());
		assertEquals("Smart contacts", GuiContactSource.SMART_CONTACT.getLabel());
	}

	@Test
	public void withoutAddressBookOnlySmartContacts() throws Exception {
		// Turns the address book off and turns on smart contacts, with "Colleagues" as the
		// account's title for them.
		TestApp.start("<provisioning><settings><addressBook>0</addressBook></settings><account><id>a1</id>"
				+ "<smartContacts>1</smartContacts><smartContactsTitle>Colleagues</smartContactsTitle></account></provisioning>");
		// With no usable source at all, the result is null rather than a fallback.
		assertNull(ContactUtil.getSelectedSource());
		assertFalse(ContactUtil.isAddressBookEnabled());
		assertFalse(ContactUtil.isMultipleContactSources());
		Instance.Remote.addContact(ContactSource.from("smart"), "Desk", "200");
		// With the address book disabled, a single contact in the smart source is enough to make
		// this true.
		assertTrue(ContactUtil.isMultipleContactSources());
		// The label of the smart_contacts GUI source comes from the account's smartContactsTitle.
		assertEquals("Colleagues", GuiContactSource.from("smart_contacts").getLabel());
	}

	@Test
	public void callersInContactsAndStarredThroughTheContactsProvider() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		ContactId ann = Instance.Remote.addContact(ContactSource.ADDRESS_BOOK, "Ann", "+420111");
		Instance.Remote.addContact(ContactSource.ADDRESS_BOOK, "Ben", "+420222");
		// Ann's id is stored before the provider is registered, so every query from here on can
		// return her row.
		Starred.sId = ann.id;
		Robolectric.setupContentProvider(Starred.class, ContactsContract.AUTHORITY);
		// Callers are matched by the SIP user part against contact numbers: +420111 is Ann,
		// +420222 is Ben, and 333 belongs to nobody.
		CallEvent fromAnn = Instance.Remote.incomingCall("a1", 1, "sip:+420111@example.org", "", false);
		CallEvent fromBen = Instance.Remote.incomingCall("a1", 1, "sip:+420222@example.org", "", false);
		CallEvent stranger = Instance.Remote.incomingCall("a1", 1, "sip:333@example.org", "", false);
		assertTrue(ContactsUtil.isInContacts(fromAnn));
		assertFalse(ContactsUtil.isInContacts(stranger));
		assertTrue(ContactsUtil.isContactSourceConfigured(ContactSource.ADDRESS_BOOK));
		assertFalse(ContactsUtil.isContactSourceConfigured(COMPANY));

		// Without READ_CONTACTS, the favourite check is false and the starred list is empty, even
		// though the provider would return Ann.
		assertFalse(ContactsUtil.isFavouriteContact(fromAnn));
		assertEquals(Collections.emptyList(), ContactsUtil.getStarredContacts());
		// Permission is granted after the earlier lookups, so these calls check the permission
		// each time rather than once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		assertTrue(ContactsUtil.isFavouriteContact(fromAnn));
		// Ben is in contacts, but the provider's argument check gives no row for his id, so he is
		// not a favourite.
		assertFalse(ContactsUtil.isFavouriteContact(fromBen));
		assertFalse(ContactsUtil.isFavouriteContact(stranger));
		assertEquals(Collections.singletonList(ann.id), ContactsUtil.getStarredContacts());
	}

	@Test
	public void mediaTypesMapBothWays() {
		assertEquals(MediaType.TEXT, MediaType.fromMimeType("text/plain"));
		// Only text/plain maps to TEXT; other text subtypes such as html map to UNKNOWN, as does
		// null.
		assertEquals(MediaType.UNKNOWN, MediaType.fromMimeType("text/html"));
		assertEquals(MediaType.IMAGE, MediaType.fromMimeType("image/jpeg"));
		assertEquals(MediaType.VIDEO, MediaType.fromMimeType("video/mp4"));
		assertEquals(MediaType.UNKNOWN, MediaType.fromMimeType(null));
		// Round trip for every known type: converting to the MediaStore code and back gives the
		// same type.
		for (MediaType type : new MediaType[]{MediaType.IMAGE, MediaType.VIDEO, MediaType.AUDIO, MediaType.TEXT})
			assertEquals(type, MediaType.fromMediaStoreInt(type.toMediaStoreInt()));
		assertEquals(MediaType.AUDIO, MediaType.fromMediaStoreInt(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
		// UNKNOWN maps to 0, and 0 maps back to UNKNOWN.
		assertEquals(0, MediaType.UNKNOWN.toMediaStoreInt());
		assertEquals(MediaType.UNKNOWN, MediaType.fromMediaStoreInt(0));
	}
}
