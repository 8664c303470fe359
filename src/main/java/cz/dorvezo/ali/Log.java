/*
 * Each level method formats its message and hands it to android.util.Log under the simple name of
 * the class given to the constructor. Formatting and writing each swallow their own failures, so a
 * bad format string or a logging failure never reaches the caller.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Locale;

/**
 * Per-class logger writing to {@link android.util.Log}. Messages with arguments are formatted
 * with {@link java.util.Formatter} (Locale.ROOT); a message without arguments is written as is.
 * No method throws.
 */
public class Log {

	/** The tag under which this logger writes: the simple name of its class. */
	@NonNull
	public final String tag;

	public Log(@NonNull Class<?> cls) {
		tag = cls.getSimpleName();
	}

	public void debug(@NonNull String fmt, Object... args) {
		write(android.util.Log.DEBUG, format(fmt, args));
	}

	public void info(@NonNull String fmt, Object... args) {
		write(android.util.Log.INFO, format(fmt, args));
	}

	public void warning(@NonNull String fmt, Object... args) {
		write(android.util.Log.WARN, format(fmt, args));
	}

	public void error(@NonNull String fmt, Object... args) {
		write(android.util.Log.ERROR, format(fmt, args));
	}

	public void error(@NonNull Throwable t) {
		write(android.util.Log.ERROR, android.util.Log.getStackTraceString(t));
	}

	/** Reports a condition that should never happen, then returns normally. */
	public void fail(@NonNull String fmt, Object... args) {
		write(android.util.Log.ERROR, "FAIL: " + format(fmt, args));
	}

	/** Reports an unexpected exception attributed to a code location, then returns normally. */
	public void fail(@NonNull Location where, @NonNull Throwable t) {
		// The location's text names one frame, such as the class, method, file and line, and the
		// full stack trace of the exception follows it.
		write(android.util.Log.ERROR, "FAIL at " + where + ": " + android.util.Log.getStackTraceString(t));
	}

	@NonNull
	private static String format(@NonNull String fmt, @Nullable Object[] args) {
		// Without arguments the text is returned untouched, so a lone '%' in it cannot cause a
		// format error.
		if (args == null || args.length == 0) return fmt;
		try {
			return String.format(Locale.ROOT, fmt, args);
		} catch (RuntimeException e) {
			// A mismatched format is not lost: the raw format and the arguments are logged
			// together, so format("%d", "x") yields "%d [x]".
			return fmt + " " + Arrays.toString(args);
		}
	}

	private void write(int priority, @NonNull String message) {
		try {
			android.util.Log.println(priority, tag, message);
		} catch (RuntimeException e) {
			// Logging must never break the caller.
		}
	}
}
