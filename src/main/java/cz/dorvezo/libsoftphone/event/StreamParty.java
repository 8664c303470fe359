/*
 * Holds a party's name, address and contact id, which callers read and write directly. match()
 * fills in the contact by searching the contacts index with an Or of two exact queries. userPart()
 * gives the key part that EventStream.getSingle builds on.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;

/**
 * A participant of an event stream: an address and, once matched, the contact behind it.
 */
public class StreamParty {
	public String displayName;
	@Nullable
	public ContactId contactId;
	@Nullable
	private String mTransportUri;

	public String getCurrentTransportUri() {
		return mTransportUri;
	}

	public void setCurrentTransportUri(@Nullable String uri) {
		mTransportUri = uri;
	}

	/**
	 * Looks the address up among the contacts (by the whole address or its user part) and takes
	 * the name and id of the first contact found. Contacts are shared by all accounts, so the
	 * account id only names the context; null means none. Without a match the contact id is
	 * cleared and the name is kept.
	 */
	public void match(@Nullable String accountId) {
		// Cleared first, so a failed or skipped match never leaves the id of an earlier match.
		contactId = null;
		// Without an address there is nothing to search: the contact id stays null and the name is
		// kept.
		if (mTransportUri == null || mTransportUri.isEmpty()) return;
		IndexQuery.Or query = new IndexQuery.Or();
		query.add(new IndexQuery.Exact("contactEntries", mTransportUri));
		query.add(new IndexQuery.Exact("contactEntries", userPart(mTransportUri)));
		IndexMatch[] matches = Instance.Contacts.search(query, 1, true, mTransportUri);
		if (matches.length == 0) return;
		// Only the first match is used.
		contactId = matches[0].document;
		Xml contact = Instance.Contacts.get(contactId);
		String name = contact == null ? null : contact.getChildValue("displayName");
		// An empty or missing contact name keeps the current one.
		if (name != null && !name.isEmpty()) displayName = name;
	}

	/** "sip:123@example.org" gives "123". */
	public static String userPart(String uri) {
		// Only a leading "sip:", "sips:" or "tel:" is removed, and case counts, so "SIP:" stays.
		// "tel:+420123" gives "+420123"; text without '@' is returned whole.
		String user = uri.replaceFirst("^(sips?|tel):", "");
		int at = user.indexOf('@');
		return at < 0 ? user : user.substring(0, at);
	}
}
