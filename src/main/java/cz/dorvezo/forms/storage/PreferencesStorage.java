/*
 * Lets forms read and write preferences by name. key looks up a public field with that name on the
 * preferences object by reflection, and uses it only when the field holds a Preferences.Key. get
 * and set report a name with no such field as null or false.
 */
package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Preferences;

import java.lang.reflect.Field;

/**
 * Stores form values in preference keys: the form's key name is the name of a public
 * {@link Preferences.Key} field of the preferences object.
 */
public class PreferencesStorage {

	@NonNull
	private final Preferences mPreferences;

	public PreferencesStorage(@NonNull Preferences preferences) {
		mPreferences = preferences;
	}

	@Nullable
	@SuppressWarnings("unchecked")
	private Preferences.Key<Object> key(@NonNull String name) {
		try {
			// getField finds only public fields, including inherited ones, so keys declared on a
			// subclass of the preferences class are found too.
			Field field = mPreferences.getClass().getField(name);
			Object key = field.get(mPreferences);
			// A public field of any other type also counts as no key.
			return key instanceof Preferences.Key ? (Preferences.Key<Object>) key : null;
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return null;
		}
	}

	/** @return the value of the named key, or null if there is no such key. */
	@Nullable
	public Object get(@NonNull String name) {
		Preferences.Key<Object> key = key(name);
		return key == null ? null : key.get();
	}

	/** @return false if there is no such key. */
	public boolean set(@NonNull String name, @Nullable Object value) {
		Preferences.Key<Object> key = key(name);
		if (key == null) return false;
		key.set(value);
		return true;
	}
}
