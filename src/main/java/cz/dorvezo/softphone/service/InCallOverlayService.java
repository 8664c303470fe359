/*
 * Shows a draggable floating view, supplied by a subclass through getView, while there are calls
 * that have not finished. onCreate stops the service at once when there are none. Otherwise it
 * places the view near the bottom-left corner and adds it only if overlay permission is granted
 * and no CallActivity shows an active call. A tap opens CallActivity and stops the service, and
 * onDestroy then removes the view if it was attached.
 */
package cz.dorvezo.softphone.service;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.util.Units;

public abstract class InCallOverlayService extends BaseAlertService {
    private static final Log LOG = new Log(InCallOverlayService.class);

    private View mView;
    private GestureDetector mGestureDetector;

    private int mInitialX, mInitialY;
    private float mInitialTouchX, mInitialTouchY;

    /**
     * A single tap starts the call screen with NEW_TASK, which a Service context needs, and stops
     * the service so onDestroy removes the view.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureDoubleTap = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            startActivity(new Intent(InCallOverlayService.this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // mView stays null on this path, which is why onDestroy checks it before removing.
        if (Instance.preferences == null || Instance.Calls.getNonTerminalCount() == 0) {
            stopSelf();
            LOG.debug("Will not start, there are no calls.");
            return;
        }

        mGestureDetector = new GestureDetector(this, mGestureDoubleTap);
        mView = getView();
        // With BOTTOM|START gravity, x is measured from the left edge and y from the bottom edge,
        // each starting at 15 dp.
        mWindowParams.gravity = Gravity.BOTTOM | Gravity.START;
        mWindowParams.x = Units.dp(15.0f);
        mWindowParams.y = Units.dp(15.0f);
        mView.setOnTouchListener((v, event) -> {
            // Every event reaches the detector first, so taps are seen even though the switch
            // consumes the same events.
            mGestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mInitialX = mWindowParams.x;
                    mInitialY = mWindowParams.y;
                    mInitialTouchX = event.getRawX();
                    mInitialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mWindowParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
                    // y grows upward from the bottom, so the drag distance is subtracted: from
                    // y=40, moving the finger 10 px down gives y=30.
                    mWindowParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
                    mWindowManager.updateViewLayout(mView, mWindowParams);
                    return true;
            }
            return false;
        });

        if (!API.hasOverlayPermission()) {
            showOverlayPermissionDialog(this);
        } else {
            CallActivity callActivity = Activity.getLast(CallActivity.class); // dont show when call is in progress and active
            if (callActivity == null || callActivity.getState() != Instance.State.Active) {
                mWindowManager.addView(mView, mWindowParams);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mView != null && mView.isAttachedToWindow()) {
            mWindowManager.removeView(mView);
        }
    }

    protected abstract View getView();
}
