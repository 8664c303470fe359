/*
 * Parses text into a JSONObject wrapped in Dict, whose getters read members leniently: a missing
 * or mistyped member yields null, an empty result or the given default instead of an exception.
 * Nested objects and arrays of objects are wrapped in new Dicts over the same underlying
 * JSONObjects.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only access to JSON documents.
 */
public class Json {

	/** @return the JSON object in the text, or null if the text is not one. */
	@Nullable
	public static Dict parse(@Nullable String text) {
		// Null text and text that is not a JSON object both give null, so callers check a single
		// result.
		if (text == null) return null;
		try {
			return new Dict(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A JSON object. Getters return null (or the default) for a missing or mistyped member.
	 */
	public static class Dict {

		@NonNull
		private final JSONObject mObject;

		public Dict(@NonNull JSONObject object) {
			mObject = object;
		}

		@Nullable
		public String getString(@NonNull String name) {
			Object value = mObject.opt(name);
			// JSON null counts as missing, and numbers and booleans are turned into text; for
			// example, 5 gives "5".
			return value == null || value == JSONObject.NULL ? null : value.toString();
		}

		public boolean getBoolean(@NonNull String name, boolean defaultValue) {
			return mObject.optBoolean(name, defaultValue);
		}

		@Nullable
		public Dict getDict(@NonNull String name) {
			JSONObject object = mObject.optJSONObject(name);
			return object == null ? null : new Dict(object);
		}

		/** @return the objects of an array member; other elements are skipped. */
		@NonNull
		public List<Dict> getDicts(@NonNull String name) {
			List<Dict> result = new ArrayList<>();
			JSONArray array = mObject.optJSONArray(name);
			for (int i = 0; array != null && i < array.length(); i++)
				if (array.optJSONObject(i) != null) result.add(new Dict(array.optJSONObject(i)));
			return result;
		}

		/** @return the strings of an array member (empty if missing). */
		@NonNull
		public String[] getStrings(@NonNull String name) {
			JSONArray array = mObject.optJSONArray(name);
			String[] result = new String[array == null ? 0 : array.length()];
			// optString turns each element into text, so numbers come back as strings. The array
			// is read only when the length is non-zero, so a missing member is never dereferenced.
			for (int i = 0; i < result.length; i++) result[i] = array.optString(i);
			return result;
		}

		@NonNull
		public Iterator<String> keys() {
			return mObject.keys();
		}
	}
}
