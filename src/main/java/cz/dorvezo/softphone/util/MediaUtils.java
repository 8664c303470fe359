/*
 * Turns shared media into something the messaging code can send. getFilePath makes sure there is a
 * local file, copying content URIs into the cache; getBitmap decodes an image straight from a URI;
 * getMessageWithAttachment wraps an existing file into a message event for a stream. Read failures
 * are logged and reported as "" or null rather than thrown. The one exception is a missing file
 * while building the message.
 */
package cz.dorvezo.softphone.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.MessageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared images and videos: their files, previews and messages carrying them.
 */
public class MediaUtils {

    private static final Log LOG = new Log(MediaUtils.class);

    /**
     * @return the local file of the shared media: the file itself, else a copy in the cache; ""
     * when it can't be read
     */
    @NonNull
    public static String getFilePath(Context ctx, Uri uri, boolean isVideo) {
        // A file URI already names a local file, so no copy is made.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        // The current time in the name gives each share its own cache file; the extension follows
        // isVideo only, not the actual content type.
        File copy = new File(ctx.getCacheDir(), "shared_" + System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg"));
        try (InputStream in = ctx.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            // The resolver may return a null stream, which counts as unreadable.
            if (in == null) return "";
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to read %s: %s", uri, e);
            return "";
        }
    }

    @Nullable
    public static Bitmap getBitmap(Uri uri) {
        try (InputStream in = AndroidUtil.getContext().getContentResolver().openInputStream(uri)) {
            // decodeStream also returns null for data that isn't a decodable image.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to decode %s: %s", uri, e);
            return null;
        }
    }

    /**
     * @return a new message into the stream with the file attached (its path under
     * MessageUtil.ATTACHMENT, its kind under "attachmentType": "video" or "image")
     * @throws FileNotFoundException when the file does not exist
     */
    public static MessageEvent getMessageWithAttachment(EventStream stream, String message, String filePath, boolean video) throws FileNotFoundException {
        // Checked up front so the caller learns of a missing file before a message is built; the
        // file is referenced by path only.
        if (!new File(filePath).isFile()) throw new FileNotFoundException(filePath);
        MessageEvent event = new MessageEvent();
        event.setStream(stream);
        event.setBody(message);
        // The attachment travels in transients next to the body, for whatever code sends the
        // event.
        event.transients.put(MessageUtil.ATTACHMENT, filePath);
        event.transients.put("attachmentType", video ? "video" : "image");
        return event;
    }
}
