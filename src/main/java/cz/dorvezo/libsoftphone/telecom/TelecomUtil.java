/*
 * Asks the system telecom service whether the screen for enabling calling accounts exists, and
 * finds this app's phone account among the call-capable ones. Both checks need API 23 (M); older
 * systems give false or null.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

public class TelecomUtil {

	/**
	 * @return true if the system has a screen listing the calling accounts, where the user
	 * enables this app's account.
	 */
	public static boolean isCallingAccountListScreenAvailable() {
		// ACTION_CHANGE_PHONE_ACCOUNTS exists only from API 23 (M).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
		Context context = AndroidUtil.getApplicationContext();
		// resolveActivity gives null when no installed activity handles the intent.
		return new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS).resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * @return this app's phone account among the system's call-capable accounts, or null if it
	 * is not registered and enabled (or the phone state may not be read).
	 */
	@Nullable
	public static PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
		Context context = AndroidUtil.getApplicationContext();
		TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		try {
			// An account belongs to this app when its component's package is this package; the
			// first such account is returned.
			for (PhoneAccountHandle handle : telecom.getCallCapablePhoneAccounts())
				if (context.getPackageName().equals(handle.getComponentName().getPackageName())) return handle;
		} catch (SecurityException e) {
			return null;
		}
		return null;
	}
}
