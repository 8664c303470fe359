/*
 * Holds unrelated helpers: emulator detection, a contact for the call-through number, array
 * search, the theme's EULA, this application's settings page, font-spanned text, and whether
 * incoming calls can arrive. Each helper reads what it needs through AndroidUtil, Theme or
 * SoftphoneGuiContext. They share no state except the logger.
 */
package cz.dorvezo.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Assorted application helpers.
 */
public class Util {

	private static final Log LOG = new Log(Util.class);

	/** @return true if running on an emulator. */
	public static boolean isEmulator() {
		// Any one of these fingerprint, model or hardware markers counts as an emulator.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
	}

	/**
	 * Saves the call-through number as a phone contact with the title, unless a contact already
	 * has that number.
	 */
	public static void createCallThroughContact(@NonNull String title, @NonNull String number) {
		Context context = AndroidUtil.getApplicationContext();
		// The number is URI-encoded, so characters such as '+' or '#' stay in the path of the
		// filter URI.
		Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor cursor = context.getContentResolver().query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
			// A matching contact ends the method with nothing written; the try block closes the
			// cursor.
			if (cursor != null && cursor.moveToFirst()) return;
		} catch (RuntimeException e) {
			// A failed lookup is only logged and treated as no match, so the insert below still
			// runs.
			LOG.warning("Contact lookup failed: %s", e);
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The batch first inserts a raw contact with a null account type and name, then a name row
		// and a phone row.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER).build());
		try {
			// applyBatch can throw checked provider exceptions, and a SecurityException without
			// contact permission; every failure is only logged.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			LOG.error("Failed to create the call-through contact: %s", e);
		}
	}

	/** @return true if the array holds an element equal to the value (which may be null). */
	public static <T> boolean contains(@NonNull T[] array, @Nullable T value) {
		// Objects.equals lets a null value match a null element; an empty array gives false.
		for (T element : array)
			if (Objects.equals(element, value)) return true;
		return false;
	}

	/** @return the EULA page of the theme (eula.html), or "" if it has none. */
	@NonNull
	public static String getEulaFromTheme() {
		// The stream from Theme.open goes straight to Conversions.toString, which closes it and
		// gives null for no stream or a read error; that null becomes "".
		String eula = Conversions.toString(Theme.instance().open(null, "eula", new String[]{"html", "htm"}));
		return eula == null ? "" : eula;
	}

	/** Opens the system settings page of this application. */
	public static void showAppSettings() {
		Context context = AndroidUtil.getContext();
		// The package URI selects this application's details page.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", AndroidUtil.getApplicationId(), null));
		// Android requires the new-task flag when the page is started from a context that is not
		// an activity.
		if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** @return the text in the application font. */
	@NonNull
	public static CharSequence getFontSpannableString(@NonNull String text) {
		// Delegates to the package-private ViewUtil.withFont, which spans the whole text.
		return ViewUtil.withFont(text);
	}

	/**
	 * @return true if incoming calls can reach the device: it is kept awake for them, or push
	 * notifications are on.
	 */
	public static boolean isIncomingCallsAllowed() {
		SoftphoneGuiContext context = SoftphoneGuiContext.instance();
		// The mode comparison is written so a null mode gives false; it reads the GUI-wide mode,
		// not each account's icm value the way AccountUtil does.
		return "keepAwake".equals(context.incomingCallsMode.get()) || context.pushNotificationsEnabled.get();
	}
}
