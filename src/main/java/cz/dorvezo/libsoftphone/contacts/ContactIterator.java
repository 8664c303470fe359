/*
 * Adapts a list of contact elements to an Iterator by passing calls to the list's own iterator,
 * created once at construction; remove keeps the Iterator default and is not supported.
 */
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Xml;

import java.util.Iterator;
import java.util.List;

/**
 * Walks a page of {@code <contact>} records.
 */
public class ContactIterator implements Iterator<Xml> {
	private final Iterator<Xml> mContacts;

	public ContactIterator(@NonNull List<Xml> contacts) {
		mContacts = contacts.iterator();
	}

	@Override
	public boolean hasNext() {
		return mContacts.hasNext();
	}

	@Override
	public Xml next() {
		return mContacts.next();
	}
}
