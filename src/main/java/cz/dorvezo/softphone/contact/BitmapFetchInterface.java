/*
 * Lets the avatar fetcher tag a view, check which contact a holder currently wants, and apply the
 * loaded drawable.
 */
package cz.dorvezo.softphone.contact;

import android.graphics.drawable.Drawable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

import org.jetbrains.annotations.Nullable;

public interface BitmapFetchInterface {
    void setIconDrawable(Drawable drawable);
    void setTag(@Nullable Object o);
    ContactId getContactId();
    BitmapHolder getHolder();
}
