/*
 * Loads URLs normally, except those whose path ends in .pdf. Such a document is copied on a
 * background thread into a cache file and opened with PdfRenderer. Back on the UI thread, each
 * page is drawn into a bitmap, encoded as PNG and shown as an inline data URI in a small HTML
 * page. mRenderer, mDescriptor and mPage hold the open document and current page. closePdf
 * releases them when another URL loads, a new PDF replaces the old one, or the view is destroyed.
 * A PDF that can't be fetched or opened goes to the base WebView instead.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Base64;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * WebView that also shows PDF documents, one page at a time: a URL whose path ends in ".pdf" is
 * downloaded and each page is rendered to an image. moveBack/moveNext turn the pages.
 */
public class WebView extends android.webkit.WebView {

    private static final Log LOG = new Log(WebView.class);

    /**
     * Told the current page (from 1) and the page count; may be called off the UI thread.
     */
    public interface OnPdfPageChangeListener {
        void onPdfPageChanged(int currentPage, int totalPages);
    }

    private OnPdfPageChangeListener mListener;
    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mDescriptor;
    private int mPage;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPdfPageChangeListener(OnPdfPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void loadUrl(@NonNull String url) {
        String path = Uri.parse(url).getPath();
        // The path ignores case and excludes the query, so "a/Doc.PDF?x=1" counts as a PDF.
        if (path == null || !path.toLowerCase().endsWith(".pdf")) {
            // A normal page replaces any open document.
            closePdf();
            super.loadUrl(url);
            return;
        }
        final Context context = getContext();
        // Network and file I/O run off the UI thread.
        new Thread(() -> {
            try {
                // Every PDF uses the same cache file, so a new download overwrites the previous
                // one.
                File file = new File(context.getCacheDir(), "document.pdf");
                try (InputStream in = open(context, url); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(descriptor);
                // The fields change only on the UI thread: the old document is closed, the new one
                // stored, and its first page shown.
                post(() -> {
                    closePdf();
                    mDescriptor = descriptor;
                    mRenderer = renderer;
                    showPage(0);
                });
            } catch (IOException | RuntimeException e) {
                LOG.error("Failed to open PDF %s: %s", url, e);
                // On failure the base view gets the URL, as it would without PDF handling.
                post(() -> super.loadUrl(url));
            }
        }).start();
    }

    private static InputStream open(Context context, String url) throws IOException {
        String scheme = Uri.parse(url).getScheme();
        // Web URLs are read over the network; any other scheme goes through the content resolver.
        if ("http".equals(scheme) || "https".equals(scheme)) return new URL(url).openStream();
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
        if (in == null) throw new IOException("Cannot open " + url);
        return in;
    }

    public void moveBack() {
        if (mRenderer != null && mPage > 0) showPage(mPage - 1);
    }

    public void moveNext() {
        // Bounds are checked here, so turning past either end does nothing.
        if (mRenderer != null && mPage < mRenderer.getPageCount() - 1) showPage(mPage + 1);
    }

    private void showPage(int index) {
        mPage = index;
        // Before layout the width is 0, so the screen width is used.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        String image;
        try (PdfRenderer.Page page = mRenderer.openPage(index)) {
            // The height keeps the page's aspect ratio: width 1080 and a 612 by 792 page give 1080
            // * 792 / 612 = 1397 px. The max calls keep the height at least 1 and the divisor
            // nonzero.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // White first, so areas the page leaves unpainted don't show as transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }
        loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img style=\"width:100%\" src=\"data:image/png;base64,"
                + image + "\"/></body></html>", "text/html", "UTF-8", null);
        // Page numbers are reported counting from 1.
        if (mListener != null) mListener.onPdfPageChanged(index + 1, mRenderer.getPageCount());
    }

    private void closePdf() {
        // mDescriptor is set only together with mRenderer, so checking the renderer is enough.
        if (mRenderer == null) return;
        mRenderer.close();
        mRenderer = null;
        try {
            mDescriptor.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void destroy() {
        closePdf();
        super.destroy();
    }
}
