/*
 * Connects the application to the device's own telephony. It checks the telephony feature, places
 * or dials calls, asks for the default dialer role, answers a ringing call and finds the dialer
 * application. Activity launches go through the private start helper, which adds a new-task flag
 * when the current context is not an activity. The dialer role request is the exception: from an
 * activity it starts for a result, tagged with REQUEST_DEFAULT_DIALER.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Calls over the device's own (GSM) telephony and the default dialer role.
 */
public class GsmCallUtil {

	private static final Log LOG = new Log(GsmCallUtil.class);

	/** The request code of the default dialer request; the result reaches the activity. */
	public static final int REQUEST_DEFAULT_DIALER = 54408;

	/** @return true if the device can place telephony calls. */
	public static boolean checkSystemFeature() {
		return AndroidUtil.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/** Places a telephony call; without the CALL_PHONE permission the dialer opens instead. */
	public static void dialGsm(@NonNull String number) {
		// ACTION_CALL starts the call at once but needs CALL_PHONE; ACTION_DIAL only fills in the
		// number and needs no permission.
		boolean call = AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
		// Uri.fromParts keeps the whole number as the scheme-specific part, so a '#' stays part of
		// the number instead of starting a fragment.
		Intent intent = new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		start(intent);
	}

	/** Asks the user to make this application the default dialer. */
	public static void requestDialerPackageChange() {
		Intent intent;
		// From Android Q the dialer role is requested through RoleManager; older versions use the
		// TelecomManager intent, which carries this package's name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			RoleManager roles = (RoleManager) AndroidUtil.getSystemService(Context.ROLE_SERVICE);
			intent = roles.createRequestRoleIntent(RoleManager.ROLE_DIALER);
		} else {
			intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
					.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, AndroidUtil.getApplicationId());
		}
		Context context = AndroidUtil.getContext();
		// Only an activity can receive the result; from any other context the request is started
		// without one, so no result arrives.
		if (context instanceof android.app.Activity)
			((android.app.Activity) context).startActivityForResult(intent, REQUEST_DEFAULT_DIALER);
		else
			start(intent);
	}

	/** Answers the ringing telephony call. */
	public static void acceptRingingCall() {
		TelecomManager telecom = (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
		try {
			// Answering needs the permission to answer phone calls; on a SecurityException the
			// call is only logged and stays unanswered, and a null TelecomManager does nothing.
			if (telecom != null) telecom.acceptRingingCall();
		} catch (SecurityException e) {
			LOG.warning("Cannot answer the call: %s", e);
		}
	}

	/**
	 * @param fallbackPackage the package name reported when no dialer is found.
	 * @return the default dialer application, else the first dialer, else an empty one.
	 */
	@NonNull
	public static ApplicationInfo getDefaultSystemDialerApplicationInfo(@NonNull String fallbackPackage) {
		PackageManager pm = AndroidUtil.getApplicationContext().getPackageManager();
		TelecomManager telecom = (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
		// The dialer is chosen in this order: the telecom default dialer, then whatever activity
		// handles ACTION_DIAL, then an empty ApplicationInfo.
		String name = telecom == null ? null : telecom.getDefaultDialerPackage();
		if (name == null) {
			ResolveInfo dialer = pm.resolveActivity(new Intent(Intent.ACTION_DIAL), 0);
			if (dialer != null && dialer.activityInfo != null) name = dialer.activityInfo.packageName;
		}
		if (name != null) {
			try {
				return pm.getApplicationInfo(name, 0);
			} catch (PackageManager.NameNotFoundException e) {
				// A dialer name whose package is not installed falls through to the fallback
				// instead of throwing.
				LOG.warning("Dialer %s not found", name);
			}
		}
		// The empty info carries only the fallback package name; all other fields keep their
		// defaults.
		ApplicationInfo info = new ApplicationInfo();
		info.packageName = fallbackPackage;
		return info;
	}

	private static void start(@NonNull Intent intent) {
		Context context = AndroidUtil.getContext();
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an activity.
		if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
