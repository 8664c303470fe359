/*
 * Converts between MIME type strings, MediaStore media type codes and these constants. TEXT uses
 * its own code, 4, in both directions so that the two MediaStore conversions agree.
 */
package cz.dorvezo.softphone.util;

import android.provider.MediaStore;

import cz.dorvezo.ali.Log;

public enum MediaType {
    UNKNOWN, VIDEO, IMAGE, AUDIO, TEXT;

    private static final String MIME_TYPE_VIDEO = "video";
    private static final String MIME_TYPE_IMAGE = "image";
    private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    private static final int MEDIA_TYPE_TEXT = 4;

    private static final Log LOG = new Log(MediaType.class);

    public static MediaType fromMimeType(String mimeType) {
        if (mimeType == null) {
            return UNKNOWN;
        }
        // Only the exact "text/plain" maps to TEXT; for example "text/html" gives UNKNOWN, and no
        // MIME type ever gives AUDIO.
        if (MIME_TYPE_TEXT_PLAIN.equals(mimeType)) {
            return TEXT;
        } else if (mimeType.contains(MIME_TYPE_IMAGE)) {
            return IMAGE;
        } else if (mimeType.contains(MIME_TYPE_VIDEO)) {
            return VIDEO;
        }
        return UNKNOWN;
    }

    public static MediaType fromMediaStoreInt(int value) {
        if (value == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            return IMAGE;
        } else if (value == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return VIDEO;
        } else if (value == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            return AUDIO;
        } else if (value == MEDIA_TYPE_TEXT) {
            return TEXT;
        }
        return UNKNOWN;
    }

    public int toMediaStoreInt() {
        if (this == IMAGE) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (this == VIDEO) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (this == AUDIO) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (this == TEXT) {
            return MEDIA_TYPE_TEXT;
        }
        // UNKNOWN takes this path, so it logs a failure and yields 0, which fromMediaStoreInt maps
        // back to UNKNOWN.
        LOG.fail("Unknown media format to convert!");
        return 0;
    }
}
