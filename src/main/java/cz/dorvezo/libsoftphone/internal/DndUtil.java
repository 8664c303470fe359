/*
 * Reads the notification manager's current interruption filter to tell whether the system Do Not
 * Disturb mode is on.
 */
package cz.dorvezo.libsoftphone.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;

public class DndUtil {

	/**
	 * @return true while the system Do Not Disturb mode filters interruptions.
	 */
	public static boolean isDndOn() {
		// getCurrentInterruptionFilter exists only from API 23 (M); older systems report off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
		NotificationManager manager = (NotificationManager) AndroidUtil.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		int filter = manager.getCurrentInterruptionFilter();
		// Only ALL (nothing filtered) and UNKNOWN count as off.
		return filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
	}
}
