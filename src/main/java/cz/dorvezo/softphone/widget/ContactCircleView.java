/*
 * An image view that clips everything the base view draws to the largest circle fitting its
 * bounds, centered in the view; setIconDrawable only swaps the image.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows its drawable cut to a circle: a contact's avatar or placeholder.
 */
public class ContactCircleView extends AppCompatImageView {

    private final Path mClip = new Path();

    public ContactCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a loaded avatar in place of the placeholder.
     */
    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // Rebuilt on each draw from the current size: 100 by 60 gives center (50, 30) and radius
        // 30. Reusing the path avoids allocating on every frame.
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the clip from applying to anything drawn after this view's
        // content.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
