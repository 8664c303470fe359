/*
 * Lets swipe paging be switched off. While it is off, both touch hooks return false, so the pager
 * neither takes touches from its pages nor reacts to drags, and setCurrentItem still changes
 * pages.
 */
package cz.dorvezo.softphone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, so pages then change only through setCurrentItem.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    private boolean mSwipingEnabled = true;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the whole gesture to the child views.
        return mSwipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipingEnabled && super.onTouchEvent(ev);
    }
}
