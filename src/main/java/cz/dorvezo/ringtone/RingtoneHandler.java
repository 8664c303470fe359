/*
 * Turns account settings and the GUI preference into RingtoneItem values and a tone name into a
 * playable object. Settings come from Instance.Registration, and the text tone falls back to the
 * notificationTone preference. A setting that contains a colon is treated as a Uri, anything else
 * as a name. One shared instance is created lazily.
 */
package cz.dorvezo.ringtone;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Chooses the ring and text tones. A tone is "default" (the system tone), "silent", the name of
 * a raw resource, or a content URI. The call tone is the account's "ringtone" setting; the text
 * tone is the account's "notificationTone" setting, else the notificationTone preference.
 */
public class RingtoneHandler {

	private static RingtoneHandler sInstance;

	@NonNull
	public static synchronized RingtoneHandler getInstance() {
		// Created on first use; synchronized, so concurrent first calls still get one instance.
		if (sInstance == null) sInstance = new RingtoneHandler();
		return sInstance;
	}

	@NonNull
	public RingtoneItem getCurrentCallTone(@Nullable String accountId) {
		RingtoneItem tone = item(accountSetting(accountId, "ringtone"));
		// A missing or empty "ringtone" setting gives "default", so a call tone is never null.
		return tone != null ? tone : new RingtoneItem("default");
	}

	@Nullable
	public RingtoneItem getCurrentTextTone(@Nullable String accountId) {
		RingtoneItem tone = item(accountSetting(accountId, "notificationTone"));
		if (tone != null) return tone;
		Object preference = SoftphoneGuiContext.instance().notificationTone.get();
		// The preference is read through toString(); when it is missing or empty too, the result
		// is null.
		return item(preference == null ? null : preference.toString());
	}

	/**
	 * @return a Ringtone playing the named tone; "silent" gives a MediaPlayer without a source,
	 * which plays nothing.
	 */
	@NonNull
	public Object getRingtone(@NonNull String resourceName) {
		Context context = AndroidUtil.getContext();
		// "silent" is checked before any resource lookup.
		if ("silent".equals(resourceName)) return new MediaPlayer();
		// getIdentifier returns 0 when there is no raw resource with that name.
		int raw = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
		// A found raw resource is played from an android.resource URI built from the package and
		// its id. "default", or a name with no resource, gives the system default ringtone.
		Uri uri = raw != 0 && !"default".equals(resourceName)
				? Uri.parse("android.resource://" + context.getPackageName() + "/" + raw)
				: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		return RingtoneManager.getRingtone(context, uri);
	}

	@Nullable
	private static String accountSetting(@Nullable String accountId, @NonNull String name) {
		AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
		// A null id or an unknown account gives null, which item() treats as no setting.
		return account == null ? null : account.getString(name);
	}

	/** @return the tone of the setting: a Uri if it has a scheme, else the name; null if empty. */
	@Nullable
	private static RingtoneItem item(@Nullable String setting) {
		if (TextUtils.isEmpty(setting)) return null;
		// A setting with a colon, such as a content URI, becomes a Uri; a plain name such as
		// "silent" stays a String.
		return new RingtoneItem(setting.contains(":") ? Uri.parse(setting) : setting);
	}
}
