/*
 * Intercepts native outgoing calls as one receiver of the ordered outgoing-call broadcast. Unless
 * a one-shot skip flag is set or catching is off, it clears the broadcast's result number and
 * opens that number in the application's dial screen instead.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.app.Application;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Catches the native (GSM) outgoing calls while
 * {@link SoftphoneGuiContext#catchNewNativeOutgoingCall} is on: the native call is cancelled and
 * the number opens in the application's dialer. The receiver is enabled by
 * {@link SoftphoneGuiContext#ensureOutgoingCallHandlingInValidState(boolean)}.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    /**
     * Volatile because application code sets it and the broadcast delivery reads it. It lets
     * exactly one call through and is reset on that call.
     */
    private static volatile boolean sIgnoreNextCall;

    /**
     * The next native outgoing call is the application's own and is let through.
     */
    public static void ignoreNextCall() {
        sIgnoreNextCall = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (sIgnoreNextCall) {
            sIgnoreNextCall = false;
            return;
        }
        // Runs before SoftphoneGuiContext.instance() is read, since the broadcast can arrive when
        // no screen has started the application.
        Application.start();
        if (!SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.get())
            return;
        // Result data holds the number as left by earlier receivers of the ordered broadcast. The
        // extra is the fallback when none set it.
        String number = getResultData();
        if (number == null)
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (TextUtils.isEmpty(number))
            return;

        // Clearing the result number is what stops the native call.
        setResultData(null);
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
                .setComponent(new ComponentName(context, SoftphoneApplication.ALIAS_DIAL))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
