/*
 * Helpers for contact photos, placeholder avatars and the background transparency of a button
 * group. The photo helper reads the file named by the contact's record and falls back to the
 * caller's bitmap.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.softphone.contact.Contact;

import java.io.File;

/**
 * Contact photos and placeholder avatars.
 */
public class DrawableUtil {

    /**
     * @return the decoded photo of the contact, or fallback when it has none or it can't be read
     */
    @Nullable
    public static Bitmap getContactPhoto(@Nullable Bitmap fallback, ContactId contactId) {
        File path = new Contact(Instance.Contacts.get(contactId)).getPhotoPath();
        // decodeFile returns null when the file is missing or is not an image, and the fallback is
        // then returned.
        Bitmap photo = path == null ? null : BitmapFactory.decodeFile(path.getPath());
        return photo != null ? photo : fallback;
    }

    /**
     * Applies alpha (0-255) to the background of the container and of each of its children.
     */
    public static void setButtonAlpha(ViewGroup container, int alpha) {
        setBackgroundAlpha(container, alpha);
        // Only direct children are changed; views nested deeper keep their alpha.
        for (int i = 0; i < container.getChildCount(); i++) {
            setBackgroundAlpha(container.getChildAt(i), alpha);
        }
    }

    private static void setBackgroundAlpha(View view, int alpha) {
        Drawable background = view.getBackground();
        // mutate() gives this view its own drawable state, so the alpha does not spread to other
        // views sharing the same background resource.
        if (background != null) background.mutate().setAlpha(alpha);
    }

    public static Drawable getDefaultAvatarForContact(Contact contact) {
        return new AvatarDrawable(contact.getDisplayName(), null);
    }
}
