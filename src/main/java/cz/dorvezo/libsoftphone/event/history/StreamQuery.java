/*
 * Gives the fixed stream key under which the call history is found.
 */
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * Fetches all streams, the most recently active first.
 */
public class StreamQuery {
	/** The key under which all call events are found together, as the call history. */
	@NonNull
	public static String legacyCallHistoryStreamKey() {
		// A fixed key, not a "single:" key built from an address.
		return "calls";
	}
}
