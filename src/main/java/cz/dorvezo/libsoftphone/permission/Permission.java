/*
 * request() reports the permissions that are already granted at once and asks for the rest through
 * the current activity under a fresh request code. The callback and the asked permissions are
 * stored in a static map under that code. The activity must then pass its result to
 * onRequestPermissionsResult, which removes the entry and maps each grant result to a Status.
 * getManifestPermissions only reads the package info.
 */
package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of runtime permissions that are requested together. The result comes once per
 * permission string: at once for those already granted (and for ""), the others after the user
 * answered, through the current activity, which hands its results to
 * {@link #onRequestPermissionsResult(int, String[], int[])}.
 */
public class Permission {

	public enum Status {
		Granted,
		/** Denied this time; asking again shows the system dialog. */
		Denied,
		/** Denied with "don't ask again", or by policy: only the settings can grant it. */
		DeniedPermanently
	}

	public interface OnResult {
		void onPermission(@NonNull String permission, @NonNull Permission.Status status);
	}

	/** Request codes of this class; the low 16 bits, as FragmentActivity requires. */
	private static final int FIRST_REQUEST_CODE = 0x7100;
	/**
	 * Shared by all instances; it moves up through the 256 codes 0x7100 to 0x71ff and then starts
	 * again.
	 */
	private static int sNextRequestCode = FIRST_REQUEST_CODE;
	/** Per request code: the callback, and the permissions asked for. */
	private static final Map<Integer, Object[]> sPending = new HashMap<>();

	@NonNull
	private final String[] mPermissions;

	private Permission(@NonNull String[] permissions) {
		mPermissions = permissions;
	}

	@NonNull
	public static Permission fromStrings(@NonNull String... permissions) {
		return new Permission(permissions);
	}

	@NonNull
	public String[] getPermissionStrings() {
		return mPermissions;
	}

	/**
	 * Asks for the permissions not granted yet. Without a current activity they are reported
	 * Denied.
	 */
	public void request(@Nullable OnResult callback) {
		Context context = AndroidUtil.getContext();
		List<String> missing = new ArrayList<>();
		for (String permission : mPermissions) {
			// The empty string counts as granted without checking. Granted permissions are
			// reported before any dialog is shown.
			if (permission.isEmpty() || ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED)
				report(callback, permission, Status.Granted);
			else if (!missing.contains(permission))
				missing.add(permission);
		}
		// If everything is granted, no dialog appears and no entry is stored.
		if (missing.isEmpty()) return;
		// The system dialog needs an activity; from any other context the missing permissions are
		// reported as Denied at once.
		if (!(context instanceof Activity)) {
			for (String permission : missing) report(callback, permission, Status.Denied);
			return;
		}
		int code = sNextRequestCode;
		// E.g. after 0x71ff the next code is 0x7100.
		sNextRequestCode = code == FIRST_REQUEST_CODE + 0xff ? FIRST_REQUEST_CODE : code + 1;
		String[] asked = missing.toArray(new String[0]);
		sPending.put(code, new Object[]{callback, asked});
		ActivityCompat.requestPermissions((Activity) context, asked, code);
	}

	/**
	 * Delivers the answer to a request made by {@link #request(OnResult)}.
	 *
	 * @return false if the request code is not one of this class
	 */
	public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Removing the entry means each request code is delivered once; a code that is unknown, or
		// was already delivered, returns false.
		Object[] pending = sPending.remove(requestCode);
		if (pending == null) return false;
		OnResult callback = (OnResult) pending[0];
		Context context = AndroidUtil.getContext();
		// An interrupted request comes back empty: all asked permissions count as denied.
		if (permissions.length == 0) permissions = (String[]) pending[1];
		for (int i = 0; i < permissions.length; i++) {
			Status status;
			// Permissions without a grant result count as denied.
			if (i >= grantResults.length)
				status = Status.Denied;
			else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				status = Status.Granted;
			else if (context instanceof Activity && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i]))
				status = Status.Denied;
			else
				status = Status.DeniedPermanently;
			report(callback, permissions[i], status);
		}
		return true;
	}

	private static void report(@Nullable OnResult callback, @NonNull String permission, @NonNull Status status) {
		if (callback != null) callback.onPermission(permission, status);
	}

	/** @return the permissions the manifest asks for. */
	@NonNull
	public static List<String> getManifestPermissions() {
		Context context = AndroidUtil.getApplicationContext();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			// A manifest that asks for nothing gives a null array, returned here as an empty list;
			// the list is a fixed-size view of the array.
			return info.requestedPermissions == null ? Collections.emptyList() : Arrays.asList(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			return Collections.emptyList();
		}
	}
}
