/*
 * Plain JUnit tests for UnzipUtil.unzip, which write real zip files into a TemporaryFolder and
 * unzip them into fresh target folders. zip builds archives from pairs of name and size, filling
 * each entry with zero bytes in 64 KiB blocks, so large sizes need no large buffer. The tests pin
 * down the limits: an entry that resolves outside the target stops with IllegalStateException,
 * 4096 files pass while 4097 fail, and a total above 192 MiB fails before the next entry appears.
 */
package cz.dorvezo.browser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cz.dorvezo.softphone.util.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Unzipping under limits: target path, file count, total bytes. */
public class UnzipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a zip of the entries (name, size in bytes, or -1 for a directory). */
	private File zip(Object... entries) throws IOException {
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries come in pairs, so the loop steps by two; an odd-length array throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				int size = (Integer) entries[i + 1];
				byte[] block = new byte[64 * 1024];
				// For example, a size of 100000 writes 65536 bytes and then 34464; a size of 0
				// writes nothing, which leaves an empty entry.
				for (int left = size; left > 0; left -= block.length)
					out.write(block, 0, Math.min(left, block.length));
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void filesLandUnderTarget() throws IOException {
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("theme/"));
			out.putNextEntry(new ZipEntry("theme/html/page.html"));
			out.write("<p>hi</p>".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("theme.json"));
			out.write("{}".getBytes(StandardCharsets.UTF_8));
		}
		File target = tmp.newFolder("target");
		UnzipUtil.unzip(file, target);
		assertArrayEquals("<p>hi</p>".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "theme/html/page.html").toPath()));
		assertEquals("{}", new String(Files.readAllBytes(new File(target, "theme.json").toPath()), StandardCharsets.UTF_8));
		// A missing archive surfaces as UncheckedIOException, not as a checked IOException.
		assertThrows(java.io.UncheckedIOException.class, () -> UnzipUtil.unzip(new File(tmp.getRoot(), "missing.zip"), target));
	}

	@Test
	public void entryOutsideTargetStops() throws IOException {
		File target = tmp.newFolder("target");
		assertThrows(IllegalStateException.class, () -> UnzipUtil.unzip(zip("../evil.txt", 1), target));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		// A sibling whose name starts with the target's is outside too.
		assertThrows(IllegalStateException.class, () -> UnzipUtil.unzip(zip("ok.txt", 1, "../target2/evil.txt", 1), target));
		// ok.txt was already extracted when the bad entry stopped the unzip, so entries are
		// checked one by one, not the whole archive up front.
		assertTrue(new File(target, "ok.txt").exists());
		assertFalse(new File(tmp.getRoot(), "target2/evil.txt").exists());
	}

	@Test
	public void tooManyFilesStop() throws IOException {
		// Builds 4097 empty entries named f0 to f4096; the first 4096 pairs alone unzip
		// completely.
		Object[] entries = new Object[2 * 4097];
		for (int i = 0; i < 4097; i++) {
			entries[2 * i] = "f" + i;
			entries[2 * i + 1] = 0;
		}
		File target = tmp.newFolder("target");
		UnzipUtil.unzip(zip(java.util.Arrays.copyOf(entries, 2 * 4096)), target);
		assertEquals(4096, target.list().length);
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> UnzipUtil.unzip(zip(entries), tmp.newFolder("target2")));
		assertEquals("Too many files to unzip.", e.getMessage());
	}

	@Test
	public void tooManyBytesStop() throws IOException {
		File target = tmp.newFolder("target");
		int max = 192 * 1024 * 1024;
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> UnzipUtil.unzip(zip("a", max / 2, "b", max / 2, "c", 1), target));
		assertEquals("File being unzipped is too big.", e.getMessage());
		// max is 192 MiB; a and b together reach exactly that, so the one extra byte of c trips
		// the limit, c never appears, and what was written stays within the limit.
		assertTrue(new File(target, "a").length() + new File(target, "b").length() <= max);
		assertFalse(new File(target, "c").exists());
	}
}
