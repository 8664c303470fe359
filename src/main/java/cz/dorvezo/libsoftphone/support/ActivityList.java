/*
 * Tracks the app's activities in three lists according to the state each one reports, folds them
 * into one highest state, and after a delay passes that state to Instance.State. Activities call
 * update on every change; update moves the activity between lists, points AndroidUtil's context at
 * the most recent activity, and reschedules run through post, which debounces on
 * AndroidUtil.handler. A ScreenReceiver built with each instance re-reads the display state on
 * screen broadcasts. While the screen is off, every tracked activity counts as Background.
 */
package cz.dorvezo.libsoftphone.support;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.support.ReverseListIterator;
import cz.dorvezo.libsoftphone.Instance;

import java.util.LinkedList;
import java.util.List;

@UiThread
public class ActivityList implements Runnable {

    public interface Interface {
        @NonNull @UiThread Instance.State getState();
    }

    public interface Action {
        void run(@NonNull Activity activity);
    }

    private static final Log LOG = new Log(ActivityList.class);

    /**
     * In each list, index 0 holds the most recently moved activity, and getLast and forEach rely
     * on that. update keeps an activity in a single list as long as its states follow the usual
     * lifecycle order.
     */
    private final List<Activity> mBackground = new LinkedList<>();
    private final List<Activity> mInactive = new LinkedList<>();
    private final List<Activity> mActive = new LinkedList<>();

    /**
     * Cached so getHighest does not query the display on each call; only ScreenReceiver refreshes
     * it after construction.
     */
    private boolean mScreenOn;

    public ActivityList() {
        mScreenOn = isScreenOn();
    }

    /**
     * Only Display.STATE_ON counts as on, so off, doze and every other display state read as off.
     */
    public boolean isScreenOn() {
        Display display = AndroidUtil.getWindowManager().getDefaultDisplay();
        return display.getState() == Display.STATE_ON;
    }

    @Override
    public void run() {
        // nothing to do until preferences are created
        if (Instance.preferences == null) return;

        // activity is the state derived from the lists, and sdk is the state Instance.State
        // currently reports. Both are logged before the derived state is passed to
        // Instance.State.update.
        Instance.State activity = getHighest();
        Instance.State sdk = Instance.State.get();
        String screen = mScreenOn? "on": "off";

        LOG.info("Activities:%s, SDK:%s, screen is %s", activity, sdk, screen);
        Instance.State.update(activity);
    }

    /**
     * Each case assumes one lifecycle step. None drops the activity from background, Background
     * and Active take it from inactive, and Inactive takes it from background or, failing that,
     * from active. Entries always go to index 0. For example, an activity pausing from Active is
     * not in mBackground, so the first remove returns false; it is then removed from mActive and
     * placed at the front of mInactive.
     */
    public <T extends Activity & Interface> void update(@NonNull T activity) {
        switch (activity.getState()) {
            case None -> mBackground.remove(activity);
            case Background -> {
                mInactive.remove(activity);
                mBackground.add(0, activity);
            }
            case Inactive -> {
                if (!mBackground.remove(activity)) mActive.remove(activity);
                mInactive.add(0, activity);
            }
            case Active -> {
                mInactive.remove(activity);
                mActive.add(0, activity);
            }
            default -> {}
        }

        Activity last = getLast();

        // use the most recent activity as context, or the application context if there is none;
        // done before the early exit below
        AndroidUtil.setContext(AndroidUtil.coalesce(last, AndroidUtil.getApplicationContext()));

        // nothing to do until preferences are created
        if (Instance.preferences == null) return;

        post();
    }

    /**
     * Cancelling any pending run first means a burst of updates yields one run after the last of
     * them. The delay is 50 ms while the highest state is Inactive and 4000 ms otherwise. For
     * example, an Inactive result schedules a run 50 ms out, but if an activity turns Active
     * within that time, the run moves to 4 s later.
     */
    public void post() {
        AndroidUtil.handler.removeCallbacks(this);
        AndroidUtil.handler.postDelayed(this, getHighest().is(Instance.State.Inactive)? 50: 4000);
    }

    /**
     * @return one of the following:<br>
     *  {@link Instance.State#None} if empty,<br>
     *  {@link Instance.State#Background} if all were background,
     *  {@link Instance.State#Inactive}, or
     *  {@link Instance.State#Active} if one is active.
     */
    public @NonNull Instance.State getHighest() {
        // if screen is off, everything is in background
        if (!mScreenOn) {
            return isEmpty()? Instance.State.None
                            : Instance.State.Background;
        }

        // Active outranks Inactive, which outranks Background, so a single active activity makes
        // the whole result Active.
        if (!mActive.isEmpty()) return Instance.State.Active;
        if (!mInactive.isEmpty()) return Instance.State.Inactive;
        if (!mBackground.isEmpty()) return Instance.State.Background;
        return Instance.State.None;
    }

    /**
     * calls action on all the activities it has lifecycle knowledge of
     */
    public void forEach(@NonNull Action action) {
        // Visits active, then inactive, then background activities, each list from most recent to
        // oldest.
        for (Activity activity: mActive) action.run(activity);
        for (Activity activity: mInactive) action.run(activity);
        for (Activity activity: mBackground) action.run(activity);
    }

    /**
     * Returns the front of the highest non-empty list, not the most recently updated activity
     * overall. With one active activity and a newer background one, the active one is returned.
     */
    public @Nullable Activity getLast() {
        if (!mActive.isEmpty()) return mActive.get(0);
        if (!mInactive.isEmpty()) return mInactive.get(0);
        if (!mBackground.isEmpty()) return mBackground.get(0);
        return null;
    }

    /**
     * Searches in the same order as getLast() and returns the first activity of the requested
     * class, cast through cls.
     */
    public  @Nullable <T extends Activity> T getLast(@NonNull Class<T> cls) {
        for (Activity activity: mActive) if (cls.isInstance(activity)) return cls.cast(activity);
        for (Activity activity: mInactive) if (cls.isInstance(activity)) return cls.cast(activity);
        for (Activity activity: mBackground) if (cls.isInstance(activity)) return cls.cast(activity);

        return null;
    }

    public boolean isAnyActive() {
        return !mActive.isEmpty();
    }

    public boolean isEmpty() {
        return mBackground.isEmpty() && mInactive.isEmpty() && mActive.isEmpty();
    }

    public void finishAll() {
        // Finishes each list from its oldest end: background activities first, then inactive, then
        // active.
        for (Activity activity : new ReverseListIterator<>(mBackground)) activity.finish();
        for (Activity activity : new ReverseListIterator<>(mInactive)) activity.finish();
        for (Activity activity : new ReverseListIterator<>(mActive)) activity.finish();
    }

    /**
     * Takes its reason from the first list that holds the activity and reports it through
     * LOG.fail.
     */
    private void illegalStateChange(@NonNull Activity activity) {
        String reason;
        if (mBackground.contains(activity)) reason = "was in background";
        else if (mInactive.contains(activity)) reason = "was inactive";
        else if (mActive.contains(activity)) reason = "was active";
        else reason = "was not created or already destroyed";
        LOG.fail("Activity %s changed state in an illegal way; %s", activity, reason);
    }

    public class ScreenReceiver extends BroadcastReceiver {
        
        /**
         * Registers with the application context rather than an activity, so the receiver does not
         * depend on any tracked activity.
         */
        public ScreenReceiver() {
            IntentFilter screen = new IntentFilter();
            screen.addAction(Intent.ACTION_SCREEN_ON);
            screen.addAction(Intent.ACTION_SCREEN_OFF);
            
            Context application = AndroidUtil.getApplicationContext();
            application.registerReceiver(this, screen);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // query the actual display state instead of relying on the event
            mScreenOn = isScreenOn();
            LOG.info("Screen is %s", mScreenOn? "on": "off");
            // Reschedules run so the new screen state reaches Instance.State. For example, when
            // the screen turns off, a list holding an active activity now reports Background.
            post();
        }

    }
    
    /**
     * As a field initializer, this registers the receiver during construction, before the
     * constructor body reads the first screen state.
     */
    private final ScreenReceiver mScreenReceiver = new ScreenReceiver();
}
