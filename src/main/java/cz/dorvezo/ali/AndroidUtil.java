/*
 * Keeps process-wide static references to the current context and to the application, and builds
 * small helpers on them for resources, system services, toasts, permissions, telecom and location
 * state, and main-thread work. setContext must be called before the other helpers.
 * getSystemService, getApplicationId and checkPermission read the application, while the resource
 * helpers read the current context, which is whatever was set last. The main-looper handler serves
 * toast and rendezvous. Both run their work directly when already on the main thread and post it
 * otherwise, and rendezvous also blocks the caller until the posted work has finished.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Static access to the application, its current context (the most recent activity, else the
 * application) and its resources.
 */
public final class AndroidUtil {

	/** A handler of the main looper. */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile, so a context set on the main thread is seen by worker threads that call the
	 * helpers; every setContext call replaces it.
	 */
	private static volatile Context sContext;
	/**
	 * Once it comes from an Application, only another Application overwrites it; an activity or
	 * any other context sets it only while it is still null.
	 */
	private static volatile android.app.Application sApplication;

	private AndroidUtil() {
	}

	/** Sets the current context; the first one (or any activity) also gives the application. */
	public static void setContext(@NonNull Context context) {
		// Branch order matters: an Application always wins, so passing the application after an
		// activity makes it the one used. An activity gives its own application, and any other
		// context falls back to its application context if that is an Application.
		if (context instanceof android.app.Application)
			sApplication = (android.app.Application) context;
		else if (sApplication == null && context instanceof android.app.Activity)
			sApplication = ((android.app.Activity) context).getApplication();
		else if (sApplication == null && context.getApplicationContext() instanceof android.app.Application)
			sApplication = (android.app.Application) context.getApplicationContext();
		// The current context is always replaced, even by a plain Application, so getContext
		// returns whatever was passed last.
		sContext = context;
	}

	public static boolean hasContext() {
		return sContext != null;
	}

	/** @return the most recent activity, or the application if there is none. */
	public static Context getContext() {
		return sContext;
	}

	/** @return the application object itself. */
	public static Context getApplicationContext() {
		return sApplication;
	}

	public static android.app.Application getApplication() {
		return sApplication;
	}

	/** @return the first non-null value, or null. */
	@SafeVarargs
	@Nullable
	public static <T> T coalesce(T... values) {
		// Scans left to right; with no arguments, or only nulls, the loop ends and null is
		// returned. Example: coalesce(null, "a", "b") returns "a".
		for (T value : values)
			if (value != null) return value;
		return null;
	}

	@Nullable
	public static Object getSystemService(@NonNull String name) {
		// Uses the application rather than the current context, so the service does not depend on
		// which activity was set last.
		return sApplication.getSystemService(name);
	}

	public static WindowManager getWindowManager() {
		return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	public static Resources getResources() {
		return getContext().getResources();
	}

	/** @return the dimension as a pixel size. */
	public static int getDimension(@DimenRes int id) {
		// Converts the dimension to whole pixels for the current display density.
		return getResources().getDimensionPixelSize(id);
	}

	public static int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public static String getString(@StringRes int id) {
		return getResources().getString(id);
	}

	/**
	 * Formats a string resource. A plurals resource takes its quantity from the first argument.
	 */
	public static String getString(int id, Object... args) {
		Resources resources = getResources();
		// Example: a plurals resource with args (3, "x") picks the quantity string for 3 and still
		// formats it with both arguments, so the count is also available to the format. A first
		// argument that is not a Number, or a resource that is not plurals, goes to plain
		// getString.
		if (args.length > 0 && args[0] instanceof Number && "plurals".equals(resources.getResourceTypeName(id)))
			return resources.getQuantityString(id, ((Number) args[0]).intValue(), args);
		return resources.getString(id, args);
	}

	public static Drawable getDrawable(@DrawableRes int id) {
		return ContextCompat.getDrawable(getContext(), id);
	}

	/** @return the drawable as a bitmap; drawables without pixels are drawn at 64 dp. */
	public static Bitmap getBitmap(@DrawableRes int id) {
		// decodeResource yields null for drawables that are not bitmap files, such as vector or
		// XML drawables; those are rendered onto a canvas below.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
		if (bitmap != null) return bitmap;
		Drawable drawable = getDrawable(id);
		// Example: at density 2.0 a drawable without an intrinsic size becomes a 128 by 128 pixel
		// bitmap.
		int fallback = (int) (64 * getResources().getDisplayMetrics().density);
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The bounds must be set before drawing, or the drawable does not know which area of the
		// bitmap to fill.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static String getApplicationId() {
		return sApplication.getPackageName();
	}

	/** Shows a toast, long if so asked, from any thread. */
	public static void toast(boolean longDuration, @StringRes int id, Object... args) {
		toast(longDuration, getString(id, args));
	}

	public static void toast(boolean longDuration, @NonNull String text) {
		Runnable show = () -> Toast.makeText(getContext(), text,
				longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		// Toast.makeText needs a looper thread. Off the main thread the toast is posted to the
		// main handler, so this call returns before the toast is shown.
		if (Looper.myLooper() == Looper.getMainLooper()) show.run();
		else handler.post(show);
	}

	public static boolean checkPermission(@NonNull String permission) {
		return ContextCompat.checkSelfPermission(sApplication, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** @return true if every permission of the group is granted. */
	public static boolean checkPermission(@NonNull Permission group) {
		// An empty group has no permission to deny and counts as granted.
		for (String permission : group.getPermissionStrings())
			if (!checkPermission(permission)) return false;
		return true;
	}

	/** @return true if this application is the default dialer. */
	public static boolean isCallApp() {
		// getDefaultDialerPackage exists only from API 23, so older systems always report false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
		TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		return telecom != null && getApplicationId().equals(telecom.getDefaultDialerPackage());
	}

	/** @return true if calls go through a system-managed Telecom phone account of this app. */
	public static boolean isSystemManagedCallIntegrationEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& TelecomUtil.findSystemManagedPhoneAccountHandle() != null;
	}

	/** @return true if a call integration is on, so the system keeps the call log itself. */
	public static boolean isCallIntegrationEnabled() {
		// Only the system-managed integration counts here, so both methods give the same answer.
		return isSystemManagedCallIntegrationEnabled();
	}

	public static boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return false;
		// Before API 28, location counts as on if either the GPS provider or the network provider
		// is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Runs the task on the main thread and returns when it is done; on the main thread it runs
	 * at once.
	 */
	public static void rendezvous(@NonNull Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
			return;
		}
		// The latch lets the caller wait for the posted task. The finally block counts down even
		// if the task throws, so the caller is not left waiting forever.
		CountDownLatch done = new CountDownLatch(1);
		handler.post(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		try {
			// An interrupt ends the wait early while the task may still run later; the interrupt
			// flag is restored for the caller.
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** @return an element of that name with one child element per map entry. */
	@NonNull
	public static Xml toXml(@NonNull String rootName, @NonNull Map<String, String> map) {
		// Children follow the map's iteration order. Each key becomes a child element name and its
		// value that child's text; for example, {a=1} gives one child named a whose value is 1.
		Xml root = new Xml(rootName);
		for (Map.Entry<String, String> entry : map.entrySet())
			root.addChild(new Xml(entry.getKey())).setValue(entry.getValue());
		return root;
	}
}
