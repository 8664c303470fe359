/*
 * One row of the recent-conversation list. It holds exactly one payload, matching its type, and
 * the two other fields stay null.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.contact.Contact;

/**
 * A row of the recent-conversation list: a message (type 1), a contact (type 2) or a section
 * header (type 3).
 */
public class RCItem {
	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_CONTACT = 2;
	public static final int TYPE_HEADER = 3;

	private final int mType;
	@Nullable private final Contact mContact;
	@Nullable private final MessageEvent mMessageEvent;
	@Nullable private final String mHeaderText;

	/**
	 * Private, so only the three public constructors, each pairing a type with its single payload,
	 * can build an item.
	 */
	private RCItem(int type, Contact contact, MessageEvent messageEvent, String headerText) {
		mType = type;
		mContact = contact;
		mMessageEvent = messageEvent;
		mHeaderText = headerText;
	}

	public RCItem(Contact contact) {
		this(TYPE_CONTACT, contact, null, null);
	}

	public RCItem(MessageEvent messageEvent) {
		this(TYPE_MESSAGE, null, messageEvent, null);
	}

	public RCItem(String headerText) {
		this(TYPE_HEADER, null, null, headerText);
	}

	/**
	 * Callers check this first to learn which nullable getter returns a value.
	 */
	public int getRCItemType() {
		return mType;
	}

	@Nullable
	public String getHeaderText() {
		return mHeaderText;
	}

	@Nullable
	public Contact getContact() {
		return mContact;
	}

	@Nullable
	public MessageEvent getMessageEvent() {
		return mMessageEvent;
	}
}
