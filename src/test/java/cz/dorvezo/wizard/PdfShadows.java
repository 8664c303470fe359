/*
 * Stands in for PdfRenderer, whose native code is missing under Robolectric. The Renderer shadow
 * reads the whole file descriptor on construction and counts page objects by matching /Type /Page
 * in the text. getPageCount returns that count, and openPage builds a real Page whose shadow
 * reports a fixed size and draws nothing. TWO_PAGES is a minimal PDF text with a page tree and two
 * pages.
 */
package cz.dorvezo.wizard;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PdfRenderer, native and so missing under Robolectric: the pages are the file's page objects, drawn blank. */
public final class PdfShadows {

	static final String TWO_PAGES = "%PDF-1.4\n1 0 obj\n<< /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >>\nendobj\n"
			+ "2 0 obj\n<< /Type /Page /Parent 1 0 R >>\nendobj\n3 0 obj\n<< /Type /Page /Parent 1 0 R >>\nendobj\n%%EOF\n";

	@Implements(PdfRenderer.class)
	public static class Renderer {
		@RealObject
		PdfRenderer mReal;
		/**
		 * Number of page-object matches the constructor found; zero for a file that has none.
		 */
		int mPages;

		@Implementation
		protected void __constructor__(ParcelFileDescriptor input) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads the descriptor from its current position to the end; only the stream opened
			// here is closed.
			try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
				in.transferTo(bytes);
			}
			// ISO-8859-1 maps every byte to one char, so binary content cannot break the decoding;
			// \b keeps /Pages from matching, because the s after /Page is a word character.
			Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
			while (page.find()) mPages++;
		}

		@Implementation
		protected int getPageCount() {
			return mPages;
		}

		@Implementation
		protected PdfRenderer.Page openPage(int index) {
			// Calls the Page constructor reflectively with the renderer and the index, which the
			// Page shadow below intercepts.
			return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
					ClassParameter.from(PdfRenderer.class, mReal), ClassParameter.from(int.class, index));
		}

		@Implementation
		protected void close() {
		}
	}

	@Implements(PdfRenderer.Page.class)
	public static class Page {
		/**
		 * Does nothing, so no native page is opened.
		 */
		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
		}

		@Implementation
		protected int getWidth() {
			// Every page reports 200 by 200, whatever its index.
			return 200;
		}

		@Implementation
		protected int getHeight() {
			return 200;
		}

		@Implementation
		protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
		}

		@Implementation
		protected void close() {
		}
	}
}
