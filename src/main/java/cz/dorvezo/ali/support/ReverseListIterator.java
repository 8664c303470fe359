/*
 * Copies the list once and walks the copy backwards with a list iterator that starts past its end.
 * Being its own Iterable, it serves a single for-each loop and is used up afterwards.
 */
package cz.dorvezo.ali.support;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterates a snapshot of a list from the last element to the first, so the list may change
 * while iterating.
 */
public class ReverseListIterator<T> implements Iterable<T>, Iterator<T> {

	private final ListIterator<T> mIterator;

	public ReverseListIterator(@NonNull List<T> list) {
		// Because the iteration runs over this copy, the original list may change while iterating
		// without a ConcurrentModificationException.
		List<T> snapshot = new ArrayList<>(list);
		mIterator = snapshot.listIterator(snapshot.size());
	}

	@NonNull
	@Override
	public Iterator<T> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return mIterator.hasPrevious();
	}

	@Override
	public T next() {
		return mIterator.previous();
	}
}
