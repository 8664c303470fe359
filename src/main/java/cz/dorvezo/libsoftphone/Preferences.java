/*
 * Typed settings kept in one private shared preferences file, each named by a Key. A key's value
 * is the stored one when the file has an entry for its name. Otherwise it is the provisioned text,
 * parsed to the default's type, and failing that the default itself. set writes only real changes
 * and then tells the key's listeners. reset removes the entry so that the default path applies
 * again.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's settings. Each {@link Key} keeps its value in the shared preferences file
 * "preferences" (Boolean, Integer, Long or String, by the type of its default). An entry
 * {@code <settings><NAME>value</NAME></settings>} of the provisioning XML replaces the default.
 */
public class Preferences {

	@Nullable
	private final Xml mSettings;

	/** Calls that may run at the same time; 0 means no limit set. */
	public final Key<Integer> maxNumberOfConcurrentCalls = new Key<>("maxNumberOfConcurrentCalls", 0);
	/** Missed calls not seen yet; the library counts them, the app sets 0 once they are seen. */
	public final Key<Integer> missedCount = new Key<>("missedCount", 0);
	/** Calls ended so far; the library counts them. */
	public final Key<Integer> totalCallCount = new Key<>("totalCallCount", 0);

	protected Preferences(@Nullable Xml provisioning) {
		// Only the settings child is kept; with no provisioning, or no settings in it, every key
		// falls back to the default given in code.
		mSettings = provisioning == null ? null : provisioning.getChild("settings");
	}

	private static SharedPreferences store() {
		// Opened through the application context on each access, so keys work without an Activity.
		return AndroidUtil.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public interface Listener {
		void onChanged(@NonNull Key<?> key);
	}

	public class Key<T> {
		@NonNull
		private final String mName;
		@Nullable
		private final T mDefault;
		/**
		 * Iteration runs over a snapshot, so a listener added during a notification does not
		 * disturb the loop.
		 */
		private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

		public Key(@NonNull String name, @Nullable T defaultValue) {
			mName = name;
			mDefault = defaultValue;
		}

		/** The provisioned value if there is one, else the default given to the constructor. */
		@SuppressWarnings("unchecked")
		@Nullable
		private T getDefault() {
			String value = mSettings == null ? null : mSettings.getChildValue(mName);
			if (value == null) return mDefault;
			// The provisioned text is trimmed first, so " 42 " reads as 42.
			value = value.trim();
			try {
				// Only "1" or "true" in any case give true; any other text, such as "yes", gives
				// false.
				if (mDefault instanceof Boolean) return (T) Boolean.valueOf("1".equals(value) || "true".equalsIgnoreCase(value));
				// Text that does not parse, such as "12a", lands in the catch, and the default
				// from code is used.
				if (mDefault instanceof Integer) return (T) Integer.valueOf(value);
				if (mDefault instanceof Long) return (T) Long.valueOf(value);
			} catch (NumberFormatException e) {
				return mDefault;
			}
			// A String default, or a null default, takes the trimmed text as it is.
			return (T) value;
		}

		@SuppressWarnings("unchecked")
		public T get() {
			SharedPreferences store = store();
			// Reading through getAll serves every type in one path; the value comes back as the
			// type it was last written as.
			return store.contains(mName) ? (T) store.getAll().get(mName) : getDefault();
		}

		/** Stores the value; the listeners hear of it when it differs from the current one. */
		public void set(T value) {
			// Compares with the effective value, stored or default, so setting the default on a
			// key with no entry writes nothing and notifies no one.
			if (Objects.equals(value, get())) return;
			SharedPreferences.Editor editor = store().edit();
			// Null removes the entry, after which get returns the default again; types other than
			// the three handled here are saved as their toString text.
			if (value == null) editor.remove(mName);
			else if (value instanceof Boolean) editor.putBoolean(mName, (Boolean) value);
			else if (value instanceof Integer) editor.putInt(mName, (Integer) value);
			else if (value instanceof Long) editor.putLong(mName, (Long) value);
			else editor.putString(mName, value.toString());
			// apply updates the in-memory preferences at once, so listeners called next read the
			// new value.
			editor.apply();
			notifyListeners();
		}

		/** Drops the stored value, so the (provisioned) default applies again. */
		public void reset() {
			T old = get();
			store().edit().remove(mName).apply();
			// Listeners hear of a reset only when the effective value changes: a stored 5 over a
			// default of 0 notifies, while a stored 0 over a default of 0 does not.
			if (!Objects.equals(old, get())) notifyListeners();
		}

		public void addListener(@NonNull Listener listener) {
			mListeners.add(listener);
		}

		private void notifyListeners() {
			for (Listener listener : mListeners) listener.onChanged(this);
		}
	}
}
