/*
 * Watches the system interruption filter and keeps one info notification in step with it. The
 * notification appears when Do Not Disturb turns on and is cancelled when it turns off. The
 * notification carries a second intent that is broadcast back to this same receiver; it stores an
 * opt-out flag and dismisses the notification. A single receiver, held in a static field and
 * registered on the application context, handles both actions. The flag lives in the private
 * "dnd_info" preferences, and nothing here clears it once set.
 */
package cz.dorvezo.softphone.content.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;

/**
 * Tells the user that calls will not ring while the system's Do Not Disturb is on, until the user
 * asks not to be told again.
 */
public class DoNotDisturbChangedReceiver extends BroadcastReceiver {
    /**
     * Private action of the notification's opt-out intent. It is added to the same filter, so this
     * receiver catches its own broadcast.
     */
    private static final String ACTION_DO_NOT_SHOW = "cz.dorvezo.softphone.DND_INFO_DO_NOT_SHOW";
    private static final String KEY_DO_NOT_SHOW = "doNotShow";

    private static DoNotDisturbChangedReceiver sReceiver;

    /**
     * Starts watching the Do Not Disturb mode (API 23 and up). Further calls do nothing.
     */
    public static void register() {
        if (sReceiver != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        sReceiver = new DoNotDisturbChangedReceiver();
        IntentFilter filter = new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
        filter.addAction(ACTION_DO_NOT_SHOW);
        AndroidUtil.getApplicationContext().registerReceiver(sReceiver, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("dnd_info", Context.MODE_PRIVATE);
        NotificationHandler notifications = SoftphoneApplication.instance().getNotificationHandler();
        if (ACTION_DO_NOT_SHOW.equals(intent.getAction())) {
            // apply() writes in the background. Once true, the flag blocks the notification on
            // every later change, because this receiver never resets it.
            preferences.edit().putBoolean(KEY_DO_NOT_SHOW, true).apply();
            notifications.cancelNotification(NotificationHandler.ID_INFO);
        } else if (DndUtil.isDndOn()) {
            if (!preferences.getBoolean(KEY_DO_NOT_SHOW, false))
                notifications.showInfoNotification(new Intent(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS),
                        new Intent(ACTION_DO_NOT_SHOW).setPackage(context.getPackageName()),
                        context.getString(R.string.dnd_info), R.drawable.ic_info_24dp);
        } else {
            notifications.cancelNotification(NotificationHandler.ID_INFO);
        }
    }
}
