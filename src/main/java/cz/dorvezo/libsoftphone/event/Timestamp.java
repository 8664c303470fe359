/*
 * Wraps a count of microseconds since the epoch and converts it to milliseconds.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

/**
 * A point in time, in microseconds since the epoch.
 */
public class Timestamp {
	private final long mMicroseconds;

	private Timestamp(long microseconds) {
		mMicroseconds = microseconds;
	}

	@NonNull
	public static Timestamp fromMicroseconds(long microseconds) {
		return new Timestamp(microseconds);
	}

	public long toMicroseconds() {
		return mMicroseconds;
	}

	public long toMilliseconds() {
		// Integer division drops the remainder, e.g. 1999 µs gives 1 ms, and -1999 µs gives -1 ms.
		return mMicroseconds / 1000;
	}
}
