/*
 * Adapts a ContactCircleView and the contact it should show to BitmapFetchInterface. The drawable
 * and tag go to the view, and showing an icon also makes it visible.
 */
package cz.dorvezo.softphone.contact;

import android.graphics.drawable.Drawable;
import android.view.View;

import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.softphone.widget.ContactCircleView;

import org.jetbrains.annotations.Nullable;

/**
 * Holder that the bitmap fetcher uses to load bitmap asynchronously.
 *
 */
public class BitmapHolder implements BitmapFetchInterface {
	public ContactCircleView mIconView;
	/**
	 * Reassign when the view is reused: the fetcher compares it with each finished request and
	 * skips results for another contact.
	 */
	public ContactId contactId;

	@Override public void setIconDrawable(Drawable drawable) {
		mIconView.setIconDrawable(drawable);
		mIconView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTag(@Nullable Object tag) {
		mIconView.setTag(tag);
	}

	@Override
	public ContactId getContactId() {
		return contactId;
	}

	@Override
	public BitmapHolder getHolder() {
		return this;
	}
}
