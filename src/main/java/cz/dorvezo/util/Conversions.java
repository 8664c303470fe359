/*
 * Reads an input stream fully into UTF-8 text, closing the stream on success and on failure alike.
 */
package cz.dorvezo.util;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between data representations.
 */
public class Conversions {

	/**
	 * Reads the rest of the stream as UTF-8 text and closes it.
	 * @return the text, or null if the stream is null or cannot be read.
	 */
	@Nullable
	public static String toString(@Nullable InputStream stream) {
		if (stream == null) return null;
		// The try-with-resources takes over the caller's stream, so it is closed on every path,
		// including an IOException.
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString(StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			return null;
		}
	}
}
