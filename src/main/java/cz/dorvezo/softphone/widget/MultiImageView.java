/*
 * Sets the image from an event stream's participants. With more than one, it uses a group image
 * built from the first two names. Otherwise it uses the avatar of the single participant, or a
 * placeholder when there is none, rendered as a bitmap sized from the view. name gives the display
 * name, falling back to the transport URI.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.MessageUtil;

import java.util.List;

/**
 * Image view that can show the avatar of a conversation: the participant's photo or placeholder,
 * or for several participants a circle split between the first two.
 */
public class MultiImageView extends AppCompatImageView {

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawable(EventStream stream) {
        List<RemoteUser> users = MessageUtil.getParticipants(stream);
        if (users.size() > 1) {
            setImageDrawable(AvatarDrawable.getDefaultGroupImage(name(users.get(0)), name(users.get(1))));
            return;
        }
        RemoteUser user = users.isEmpty() ? null : users.get(0);
        // The larger side, but at least 40 dp, so a view not yet laid out (0 by 0) still gets a
        // usable bitmap: at density 3 that is 120 px.
        int size = Math.max(Math.max(getWidth(), getHeight()), (int) (40 * getResources().getDisplayMetrics().density));
        Drawable avatar = AvatarDrawable.getDrawableFromBitmap(AvatarDrawable.getNotificationBitmap(
                user == null ? null : user.getContactId(), user == null ? "" : name(user),
                user == null ? null : user.getTransportUri(), size));
        setImageDrawable(avatar);
    }

    private static String name(RemoteUser user) {
        return TextUtils.isEmpty(user.getDisplayName()) ? String.valueOf(user.getTransportUri()) : user.getDisplayName();
    }
}
