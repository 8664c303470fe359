/*
 * Waits up to 30 seconds after a web callback request and answers the incoming call automatically.
 * When AndroidUtil.isCallApp holds, a softphone call-state listener answers a ringing call through
 * Instance.Calls. Otherwise, on Android O and later, a system PhoneStateListener accepts the
 * ringing call through GsmCallUtil. A dialog shows the countdown. An answered call, the cancel
 * button or the timer running out all end in unRegisterListenerAndFinish, which dismisses the
 * dialog, stops the timer, removes the listener and finishes the activity.
 */
package cz.dorvezo.softphone.app;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.WebCallbackAutoAnswerActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.ViewUtil;

public class WebCallbackActivity extends SoftphoneActivity {
    private static final Log LOG = new Log(WebCallbackActivity.class);

    /**
     * Both fields are nulled by unRegisterListenerAndFinish, so a later call through another path
     * skips them.
     */
    private CountDownTimer mTimer;
    private AlertDialog mDialog;

    /**
     * At most one of these two listeners is set, chosen by isCallApp; unRegisterListener removes
     * whichever one exists.
     */
    private PhoneStateListener mExternalListener;
    private Listeners.OnCallStateChanged mInternalListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without permission the activity finishes before anything is registered, so no listener
        // or timer is left behind.
        if (!hasPermission()) {
            LOG.fail("Missing permission to answer call");
            finish();
            return;
        }

        if (AndroidUtil.isCallApp()) {
            mInternalListener = (call, state) -> {
                // Only incoming ringing calls of type 0 are answered, with DesiredMedia(false,
                // false). The listener then removes itself, so a later call is not answered.
                if (state == Call.State.IncomingRinging && call.getType() == 0) {
                    Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
                    unRegisterListenerAndFinish();
                }
            };
            Application.listeners.register(mInternalListener);
        } else {
            // Below Android O no listener is registered at all, so on those versions the dialog
            // only counts down and closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // need to use TelephonyManager API to answer the call
                registerExternalListener();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.web_callback);
        // OK only dismisses the dialog and finishes; the cancel button also stops the timer and
        // removes the listener through unRegisterListenerAndFinish.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setNegativeButton(R.string.web_callback_waiting_cancel, (dialog, which) -> {
            dialog.dismiss();
            unRegisterListenerAndFinish();
        });
        // The first message shows 30 seconds, matching the 30000 ms timer below, until the first
        // tick replaces it.
        builder.setMessage(AndroidUtil.getString(R.string.web_callback_waiting, "30"));

        // The timer ticks every second for 30 s. The message shows whole seconds left through
        // integer division, so 29500 ms remaining shows 29.
        mTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished == 0) {
                    return;
                }
                // mDialog is assigned only after start() and is nulled on teardown, so a tick can
                // find it null.
                if (mDialog != null) {
                    mDialog.setMessage(AndroidUtil.getString(R.string.web_callback_waiting, String.valueOf(millisUntilFinished / 1000)));
                }
            }

            @Override
            public void onFinish() {
                // Running out of time is handled exactly like cancelling: the dialog, timer and
                // listener are all torn down.
                unRegisterListenerAndFinish();
            }
        };
        mTimer.start();

        mDialog = builder.create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
    }

    /**
     * Both the auto-answer preference and the permission check must be true.
     */
    public static boolean shouldStart() {
        return SoftphoneGuiContext.instance().webCallbackAutoAnswer.get() && hasPermission();
    }

    public static boolean hasPermission() {
        return WebCallbackAutoAnswerActivity.checkPermissions();
    }

    /**
     * This can run more than once. The null checks skip what is already torn down, and isFinishing
     * prevents a second finish().
     */
    private void unRegisterListenerAndFinish() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        unRegisterListener();

        if (!isFinishing()) {
            finish();
        }
    }

    private void unRegisterListener() {
        // The removal is posted to AndroidUtil.handler, so the listener fields are cleared later,
        // after this method has returned.
        AndroidUtil.handler.post(() -> {
            if (mExternalListener != null) {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (tm != null) {
                    // LISTEN_NONE stops all callbacks to this listener.
                    tm.listen(mExternalListener, PhoneStateListener.LISTEN_NONE);
                }
                mExternalListener = null;
            }
            if (mInternalListener != null) {
                Application.listeners.unregister(mInternalListener);
                mInternalListener = null;
            }
        });
    }

    private void registerExternalListener() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The listener acts only on CALL_STATE_RINGING and then tears everything down, so only the
        // first ringing event accepts a call.
        mExternalListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    GsmCallUtil.acceptRingingCall();
                    unRegisterListenerAndFinish();
                }
            }
        };
        // If no TelephonyManager is available, the listener is kept but never registered, and only
        // the timer or the buttons end the activity.
        if (tm != null) {
            tm.listen(mExternalListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
