/*
 * Decides when the in-call overlay service runs. Three inputs drive it: call repository changes,
 * and the resume and stop of any CallActivity. Each input ends in update(), which stops the
 * service when no call is left or the call screen is active, and starts it otherwise. A single
 * instance, registered once with both listener sets, serves the whole process.
 */
package cz.dorvezo.softphone.overlay;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.ActivityLifecycleListeners;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.CallActivity;

/**
 * Shows the in-call overlay ({@link CallOverlayService}) while a call runs and the call screen is
 * not in front, and removes it otherwise.
 */
public class InCallOverlayManager implements Listeners.OnCallRepositoryChanged,
        ActivityLifecycleListeners.OnActivityResumed, ActivityLifecycleListeners.OnActivityStopped {
    private static final Log LOG = new Log(InCallOverlayManager.class);

    private static InCallOverlayManager sInstance;

    private InCallOverlayManager() {
    }

    /**
     * Starts watching the calls and the call screen. Further calls do nothing.
     */
    public static void initialize() {
        if (sInstance != null)
            return;
        sInstance = new InCallOverlayManager();
        Application.listeners.register(sInstance);
        ActivityLifecycleListeners.getInstance().register(sInstance);
    }

    @Override
    public void onCallRepositoryChanged() {
        // Posted to AndroidUtil.handler before the activity is inspected. The screen counts as
        // active only when a last CallActivity exists and its state is Active.
        AndroidUtil.handler.post(() -> {
            CallActivity callActivity = Activity.getLast(CallActivity.class);
            update(callActivity != null && callActivity.getState().is(Instance.State.Active));
        });
    }

    @Override
    public void onActivityResumed(@NonNull android.app.Activity activity) {
        // A resumed call screen always hides the overlay.
        if (activity instanceof CallActivity)
            update(true);
    }

    @Override
    public void onActivityStopped(@NonNull android.app.Activity activity) {
        // A stopped call screen brings the overlay back while a non-terminal call remains.
        if (activity instanceof CallActivity)
            update(false);
    }

    private static void update(boolean callScreenActive) {
        Context context = AndroidUtil.getApplicationContext();
        Intent overlay = new Intent(context, CallOverlayService.class);
        if (Instance.Calls.getNonTerminalCount() == 0 || callScreenActive) {
            // stopService on a service that is not running does nothing, so this branch is
            // harmless on every update.
            context.stopService(overlay);
            return;
        }
        try {
            context.startService(overlay);
        } catch (IllegalStateException e) {
            // Android 8 and up refuse to start it while the application is in the background.
            LOG.warning("In-call overlay not shown: %s", e);
        }
    }
}
