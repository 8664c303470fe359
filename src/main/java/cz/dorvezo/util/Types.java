/*
 * Converts loosely typed values to a boolean with a fallback, or to text with null kept as null.
 */
package cz.dorvezo.util;

import androidx.annotation.Nullable;

/**
 * Lenient conversions of loosely typed values (attributes, transient values).
 */
public class Types {

	/**
	 * @return the value as a boolean: a Boolean, a non-zero number, or the text "1", "true" or
	 * "yes" (and "0", "false", "no" for false); anything else gives the default.
	 */
	public static boolean toBool(@Nullable Object value, boolean defaultValue) {
		if (value instanceof Boolean) return (Boolean) value;
		// The number is compared as a double, so 0.5 gives true, while 0 and 0.0 give false.
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		if (value == null) return defaultValue;
		// The text is trimmed and lower-cased in the root locale, so " YES " gives true whatever
		// the device language is.
		switch (value.toString().trim().toLowerCase(java.util.Locale.ROOT)) {
			case "1": case "true": case "yes": return true;
			case "0": case "false": case "no": return false;
			default: return defaultValue;
		}
	}

	@Nullable
	public static String toString(@Nullable Object value) {
		return value == null ? null : value.toString();
	}
}
