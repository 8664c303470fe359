/*
 * Draws round placeholder avatars and builds avatar bitmaps for notifications. The fill colour
 * comes from the name's hash and the letters from initials(). A second name splits the circle into
 * two coloured halves with one letter each. getNotificationBitmap prefers the contact's photo cut
 * to a circle, and otherwise draws this drawable onto a new bitmap. One Paint serves every drawing
 * step, so each step sets colour and alpha again.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.util.Locale;

/**
 * Round placeholder avatar: a circle coloured after the name with the name's initials on it.
 * A group avatar splits the circle between two names.
 */
public class AvatarDrawable extends Drawable {

    private static final int[] COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF6D4C41};
    private static final int GENERIC_COLOR = 0xFF9E9E9E;

    private final String mName;
    @Nullable private final String mSecondName;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from the paint because every setColor overwrites the paint's alpha; color()
     * applies it again afterwards.
     */
    private int mAlpha = 255;

    AvatarDrawable(@Nullable String name, @Nullable String secondName) {
        mName = name == null ? "" : name;
        mSecondName = secondName;
    }

    /**
     * @return the contact's photo cut to a circle, or a placeholder built from displayName, then
     * transportUri; {@code (null, "", null, size)} gives a generic avatar
     */
    public static Bitmap getNotificationBitmap(@Nullable ContactId contactId, String displayName,
                                               @Nullable String transportUri, int sizePx) {
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Bitmap photo = contactId == null ? null : DrawableUtil.getContactPhoto(null, contactId);
        if (photo != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The photo is stretched to a square first, so a non-square photo is distorted rather
            // than cropped.
            Bitmap scaled = Bitmap.createScaledBitmap(photo, sizePx, sizePx, true);
            paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint);
        } else {
            // With no display name the transport URI is used. If that is null too, the constructor
            // turns it into "", which gives the generic colour and no letters.
            String name = TextUtils.isEmpty(displayName) ? transportUri : displayName;
            Drawable avatar = new AvatarDrawable(name, null);
            avatar.setBounds(0, 0, sizePx, sizePx);
            avatar.draw(canvas);
        }
        return out;
    }

    /**
     * @return the decoded photo as a circular drawable
     */
    public static Drawable getDrawableFromBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable drawable =
                RoundedBitmapDrawableFactory.create(AndroidUtil.getContext().getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    public static Drawable getDefaultGroupImage(String name, String name2) {
        return new AvatarDrawable(name, name2);
    }

    static int colorFor(@NonNull String name) {
        // hashCode can be negative, so the remainder lies in -6..6 and abs maps it to 0..6. For
        // example, a hash of -15 gives -15 % 7 = -1, which is index 1.
        return name.isEmpty() ? GENERIC_COLOR : COLORS[Math.abs(name.hashCode() % COLORS.length)];
    }

    /**
     * First letters of the first two words, e.g. "John Smith" gives "JS"; a SIP URI gives the
     * first letter of its user part.
     */
    static String initials(@NonNull String name) {
        // Drops a leading lowercase scheme with its colon, then everything from the first '@'. A
        // URI-like value therefore keeps only its user part.
        String clean = name.replaceFirst("^[a-z]+:", "").replaceAll("@.*$", "").trim();
        StringBuilder sb = new StringBuilder();
        for (String word : clean.split("\\s+")) {
            // Stops once two code points are taken, so "Mary Ann Lee" gives "MA". codePointAt
            // keeps a surrogate-pair letter whole.
            if (!word.isEmpty() && sb.length() < 2) sb.appendCodePoint(word.codePointAt(0));
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f;
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        mPaint.setStyle(Paint.Style.FILL);
        color(colorFor(mName));
        if (mSecondName == null) {
            canvas.drawCircle(cx, cy, r, mPaint);
            drawText(canvas, initials(mName), cx, cy, r);
        } else {
            // Arcs start at three o'clock and run clockwise. Start 90 sweeping 180 fills the left
            // half, and 270 sweeping 180 fills the right half. useCenter closes each arc into a
            // half disc.
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 90, 180, true, mPaint);
            // The appended space changes the hash, so the right half's colour differs from what
            // colorFor(mSecondName) alone would give.
            color(colorFor(mSecondName + " "));
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 270, 180, true, mPaint);
            // Text is drawn after both arcs because drawText switches the paint to white. Each
            // letter sits half a radius from the centre.
            drawText(canvas, first(initials(mName)), cx - r / 2, cy, r);
            drawText(canvas, first(initials(mSecondName)), cx + r / 2, cy, r);
        }
    }

    private static String first(String s) {
        return s.isEmpty() ? s : s.substring(0, s.offsetByCodePoints(0, 1));
    }

    private void drawText(Canvas canvas, String text, float x, float cy, float r) {
        if (text.isEmpty()) return;
        color(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(r * 0.8f);
        // ascent is negative, so this baseline centres the glyphs vertically. With ascent -30 and
        // descent 8, the baseline lies 11 px below cy.
        canvas.drawText(text, x, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }

    private void color(int color) {
        mPaint.setColor(color);
        mPaint.setAlpha(mAlpha);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
