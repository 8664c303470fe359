/*
 * Unrelated static helpers for the softphone screens: foreground state, registration labels and
 * icons, resource lookups by name, the store link, search highlighting, pool shutdown and a
 * snackbar for denied permissions. None of them keeps state, and most reach the application
 * context through AndroidUtil.
 */
package cz.dorvezo.softphone.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Small helpers of the softphone GUI.
 */
public class Utils {

    /**
     * @return true when no activity of the app is in the foreground
     */
    public static boolean isAppInBackground() {
        Activity last = Activity.getLast();
        // No activity at all, or a last activity in any state but Active, counts as background.
        return last == null || last.getState() != Instance.State.Active;
    }

    public static String getRegistrationStateLabel(AccountXml account, RegistrationState state) {
        // Any state other than the three listed falls to the default label.
        switch (state) {
            case InProgress: return AndroidUtil.getString(R.string.registration_state_in_progress);
            case Registered: return AndroidUtil.getString(R.string.registration_state_registered);
            case Error: return AndroidUtil.getString(R.string.registration_state_error);
            default: return AndroidUtil.getString(R.string.registration_state_none);
        }
    }

    /**
     * @return the status notification's small icon for the state
     */
    @DrawableRes
    public static int getRegistrationStateIcon(RegistrationState state) {
        switch (state) {
            case InProgress: return R.drawable.account_status_in_progress;
            case Registered: return R.drawable.account_status_registered;
            case Error: return R.drawable.account_status_error;
            default: return R.drawable.account_status_none;
        }
    }

    /**
     * @return true when more than one account is enabled, so the account is worth naming
     */
    public static boolean showAccountTitle() {
        // With one enabled account or none, naming the account adds nothing.
        return Instance.Registration.getEnabledAccountIndexes().length > 1;
    }

    /**
     * @return a positive id derived from the string, equal for equal strings
     */
    public static int getUniqueIdFromString(String string) {
        // The mask keeps the low 30 bits of the hash, 0 to 1073741823, and adding 1000 keeps the
        // result positive and below the int limit: "a" hashes to 97 and gives 1097. Ids below 1000
        // are never produced.
        return 1000 + (string.hashCode() & 0x3fffffff);
    }

    /**
     * @return the id of the app's string resource with that name, 0 if there is none
     */
    public static int getStringResIdByName(String name) {
        Context context = AndroidUtil.getApplicationContext();
        // getIdentifier searches the app's own package and returns 0 when the name is missing.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static boolean isCrashlyticsAvailable() {
        try {
            // The class is looked up by name, so the answer is true only when it is on the class
            // path, and the app runs without it.
            Class.forName("com.crashlytics.android.Crashlytics");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static int getStatusBarHeight(Resources res) {
        // Reads the platform's own dimension; 0 when the platform defines none.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Opens the app's page in the store app, or in the browser when there is no store app.
     */
    public static void rateApp() {
        Context context = AndroidUtil.getContext();
        String id = context.getPackageName();
        try {
            // NEW_TASK is needed because the context may not be an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * @return text with every case-insensitive occurrence of each word of search in bold
     */
    public static CharSequence highlightSearchString(String search, String text) {
        SpannableString result = new SpannableString(text);
        // Text and search are lowered with the same locale, so indexes found in lower are used on
        // the original text.
        String lower = text.toLowerCase(Locale.getDefault());
        for (String word : search.toLowerCase(Locale.getDefault()).split(" ")) {
            // Repeated spaces in search give empty words, which would match everywhere, so they
            // are skipped.
            if (word.isEmpty()) continue;
            // The next search starts after the end of a match, so matches don't overlap: "ab" in
            // "Abcab" is bolded at 0 and at 3.
            for (int i = lower.indexOf(word); i >= 0; i = lower.indexOf(word, i + word.length())) {
                result.setSpan(new StyleSpan(Typeface.BOLD), i, i + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Stops the pool: queued tasks are dropped and running ones interrupted.
     */
    public static void shutdownThreadPool(ExecutorService pool) {
        // shutdownNow returns without waiting for running tasks to end.
        pool.shutdownNow();
    }

    /**
     * Tells that the permission is denied, unless it has been granted meanwhile. The action
     * (actionLabel) runs listener and, with offerSettings, opens the app's system settings.
     */
    public static void showPermissionDeniedSnack(String permission, @StringRes int message,
                                                 @Nullable View.OnClickListener listener, View anchor,
                                                 boolean offerSettings, String actionLabel) {
        // Nothing is shown without an anchor, or when the permission was granted in the meantime.
        if (anchor == null || AndroidUtil.checkPermission(permission)) return;
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
        // Without a listener or the settings offer, the snackbar gets no action button at all.
        if (listener != null || offerSettings) {
            snackbar.setAction(actionLabel, v -> {
                // The listener runs before the settings screen opens.
                if (listener != null) listener.onClick(v);
                if (offerSettings) Util.showAppSettings();
            });
        }
        ViewUtil.applyFontToSnackbar(snackbar);
        snackbar.show();
    }
}
