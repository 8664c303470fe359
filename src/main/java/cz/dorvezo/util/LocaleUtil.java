/*
 * Reads and sets the locale of the application's texts. get takes the first locale of the resource
 * configuration; apply writes a locale to both the JVM default and the application resources.
 */
package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

/**
 * The locale the application shows its texts in.
 */
public class LocaleUtil {

	/** @return the locale of the application's resources. */
	@NonNull
	public static Locale get() {
		// The configuration keeps its locales in order of preference, and only the first one is
		// returned.
		return AndroidUtil.getApplicationContext().getResources().getConfiguration().getLocales().get(0);
	}

	/** Makes the locale the default and the one of the application's resources. */
	@SuppressWarnings("deprecation")
	public static void apply(@NonNull Locale locale) {
		// Setting the JVM default as well keeps formatting through Locale.getDefault in line with
		// the resources.
		Locale.setDefault(locale);
		Resources resources = AndroidUtil.getApplicationContext().getResources();
		// A copy is changed and then applied whole through updateConfiguration, together with the
		// current display metrics.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
