/*
 * Supplies themable files, texts and forms, layering a provider's theme folder over the defaults
 * shipped in assets. open looks a file up in the theme folder first and then in assets. reload
 * rebuilds the string and form maps from the assets theme.json and then the theme's own
 * theme.json, so later entries override. The single instance is created and loaded lazily. reload,
 * getString and getForm all lock that instance, so readers never see the maps halfway through a
 * reload.
 */
package cz.dorvezo.theme;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.util.Conversions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The theme: files, texts and forms that a provider can replace.
 * <p>
 * Files are looked up as {@code <theme>/<subdir>/<name>.<extension>}, where {@code <theme>} is
 * {@link Application#getThemePath()}, trying the extensions in order; when the theme has none of
 * them, the same path under the assets folder {@code theme/} is used. Known files:
 * {@code provisioning.xml}, {@code eula.html}, {@code html/browser_tab_web_error.html}.
 * <p>
 * Texts and forms come from the file {@code theme.json}, a JSON object
 * {@code {"strings": {"@key": "text", ...}, "forms": {"name": {form definition}, ...}}}
 * (the form definition is described at {@link cz.dorvezo.forms.widget.Form}). The assets
 * {@code theme/theme.json} gives the defaults, and the theme's own theme.json replaces single
 * strings and whole forms.
 */
public class Theme {

	private static final String ASSETS = "theme";

	private static Theme sInstance;

	private final Map<String, String> mStrings = new HashMap<>();
	private final Map<String, Json.Dict> mForms = new HashMap<>();

	@NonNull
	public static synchronized Theme instance() {
		// Created and loaded under the class lock, so two first callers get the same filled
		// instance.
		if (sInstance == null) {
			sInstance = new Theme();
			sInstance.reload();
		}
		return sInstance;
	}

	/**
	 * @return the first theme file of the base name with one of the extensions, or null.
	 */
	@Nullable
	public InputStream open(@Nullable File subdir, @NonNull String baseName, @NonNull String[] extensions) {
		File root = Application.instance().getThemePath();
		if (root != null) {
			// subdir is taken as a relative path below the theme root.
			File dir = subdir == null ? root : new File(root, subdir.getPath());
			// All extensions are tried in the theme folder before any asset, so a theme file with
			// a later extension wins over an asset with the first.
			for (String extension : extensions) {
				try {
					// A missing file throws FileNotFoundException, an IOException, which moves on
					// to the next extension.
					return new FileInputStream(new File(dir, baseName + "." + extension));
				} catch (IOException e) {
					// try the next one
				}
			}
		}
		// For subdir html, base name browser_tab_web_error and extension html, the asset tried is
		// theme/html/browser_tab_web_error.html.
		String dir = subdir == null ? ASSETS : ASSETS + "/" + subdir.getPath();
		for (String extension : extensions) {
			try {
				return AndroidUtil.getApplicationContext().getAssets().open(dir + "/" + baseName + "." + extension);
			} catch (IOException e) {
				// try the next one
			}
		}
		return null;
	}

	/** Reads the texts and forms again, for example after the theme has changed. */
	public synchronized void reload() {
		// Cleared first, so keys dropped from a changed theme don't linger.
		mStrings.clear();
		mForms.clear();
		try {
			merge(Conversions.toString(AndroidUtil.getApplicationContext().getAssets().open(ASSETS + "/theme.json")));
		} catch (IOException e) {
			// no defaults
		}
		File root = Application.instance().getThemePath();
		if (root != null) {
			try {
				// Merged after the defaults, so its entries overwrite them: defaults {"@a": "x",
				// "@b": "y"} and theme {"@a": "z"} give @a z and @b y.
				merge(Conversions.toString(new FileInputStream(new File(root, "theme.json"))));
			} catch (IOException e) {
				// the theme changes no texts
			}
		}
	}

	private void merge(@Nullable String text) {
		Json.Dict theme = Json.parse(text);
		// Unparseable or missing text adds nothing.
		if (theme == null) return;
		Json.Dict strings = theme.getDict("strings");
		// When the section is absent the iterator is null and the loop is skipped.
		for (Iterator<String> it = strings == null ? null : strings.keys(); it != null && it.hasNext(); ) {
			String key = it.next();
			mStrings.put(key, strings.getString(key));
		}
		Json.Dict forms = theme.getDict("forms");
		for (Iterator<String> it = forms == null ? null : forms.keys(); it != null && it.hasNext(); ) {
			String key = it.next();
			// A form replaces the default of the same name whole; its fields are not merged.
			mForms.put(key, forms.getDict(key));
		}
	}

	/** @return the theme text of the key (such as "@call_through_contact"), or null. */
	@Nullable
	public static String getString(@NonNull String key) {
		Theme theme = instance();
		// Uses the same lock as reload, so a read during a reload waits for it to finish.
		synchronized (theme) {
			return theme.mStrings.get(key);
		}
	}

	/** @return the definition of the named form, or null. */
	@Nullable
	public static Json.Dict getForm(@NonNull String name) {
		Theme theme = instance();
		synchronized (theme) {
			return theme.mForms.get(name);
		}
	}
}
