/*
 * Extracts a zip archive into a directory with three guards: each entry must resolve inside the
 * target, the total bytes written are capped at 192 MiB, and at most 4096 files are written.
 * Entries are streamed in order. A guard failure throws IllegalStateException and leaves the files
 * already written on disk. The File overload checks its arguments and wraps IOException as
 * UncheckedIOException.
 */
package cz.dorvezo.softphone.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.NonNull;

public class UnzipUtil {
    private static final int BUFFER_SIZE = 1024;                //1 KiB
    /**
     * 192 × 1024 × 1024 = 201,326,592 bytes, which still fits the int product before widening to
     * long.
     */
    private static final long MAX_TOTAL_BYTES = 192 * BUFFER_SIZE * BUFFER_SIZE;   // 192 MiB
    private static final int MAX_FILE_COUNT = 4096;

    private static String validateFilename(File file, String intendedDir)
            throws java.io.IOException {
        // Canonical paths resolve ".." and symbolic links. Example: target "/data/x" with entry
        // "../y" resolves to "/data/y", which does not start with "/data/x/", so it throws.
        File f = new File(file.getCanonicalPath());
        String canonicalPath = f.getCanonicalPath();

        File iD = new File(intendedDir);
        String canonicalID = iD.getCanonicalPath();

        // the path must be the target directory itself or lie inside it, not in a sibling sharing its prefix
        if (canonicalPath.equals(canonicalID) || canonicalPath.startsWith(canonicalID + File.separator)) {
            return canonicalPath;
        } else {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
    }

    public static void unzip(String zipFilePath, String dirPath) throws IOException {
        FileInputStream fis = new FileInputStream(zipFilePath);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        long totalBytes = 0;
        int fileCount = 0;
        try {
            while ((ze = zis.getNextEntry()) != null) {
                byte[] buffer = new byte[BUFFER_SIZE];

                String filename = ze.getName();
                File file = new File(dirPath, ze.getName());
                // The raw entry name is replaced by the validated canonical path before anything
                // is created.
                filename = validateFilename(file, dirPath);
                file = new File(filename);
                if (ze.isDirectory()) {
                    // Directory entries create no data and do not count toward the file limit.
                    file.mkdir();
                } else {
                    // Parent folders are created here, because entries can come without their
                    // directory entries.
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    int bytesRead;
                    BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                    try {
                        // The cap is checked before each read, so copying stops once the next full
                        // buffer could pass 201,326,592 bytes.
                        while (totalBytes + BUFFER_SIZE <= MAX_TOTAL_BYTES &&
                                (bytesRead = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                    zis.closeEntry();
                    // The count rises after the file is written, so the 4097th file is written
                    // before the exception.
                    if (++fileCount > MAX_FILE_COUNT) {
                        throw new IllegalStateException("Too many files to unzip.");
                    }
                    // The same condition that stopped the copy loop causes the throw: any total
                    // above 201,325,568 bytes ends the extraction.
                    if (totalBytes + BUFFER_SIZE > MAX_TOTAL_BYTES) {
                        throw new IllegalStateException("File being unzipped is too big.");
                    }
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the buffered and file streams it wraps.
            zis.close();
        }
    }

    /**
     * IOExceptions are rethrown as UncheckedIOException. IllegalStateException from the limits
     * propagates as well.
     */
    public static void unzip(@NonNull File zip, @NonNull File target) {
        // A null argument throws NullPointerException with the parameter's name as its message.
        if (zip == null) {
            throw new NullPointerException("zip");
        }
        if (target == null) {
            throw new NullPointerException("target");
        }
        try {
            unzip(zip.getAbsolutePath(), target.getAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
