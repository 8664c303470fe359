/*
 * Connects a PDF viewer layout to the WebView: the back and forward buttons call moveBack and
 * moveNext. Each reported page change updates the page counter text and shows the controls once a
 * document has more than one page. initializePdfViewControls must run before any page change
 * arrives, since pageChanged uses the view fields it sets.
 */
package cz.dorvezo.softphone.util;

import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.WebView;

public class PdfControlHandler {

    private TextView mPageCountView;
    private ImageView mBackwardView;
    private ImageView mForwardView;
    private View mControlsView;

    public void initializePdfViewControls(View pdfLayout, WebView webView) {
        mPageCountView = pdfLayout.findViewById(R.id.page_count);
        mBackwardView = pdfLayout.findViewById(R.id.btn_back);
        mForwardView = pdfLayout.findViewById(R.id.btn_forward);
        mControlsView = pdfLayout.findViewById(R.id.controlsContainer);

        // Controls stay hidden until a document with several pages is reported; once shown,
        // nothing hides them again.
        mControlsView.setVisibility(View.GONE);

        mBackwardView.setOnClickListener(v -> {
            webView.moveBack();
        });
        mForwardView.setOnClickListener(v -> {
            webView.moveNext();
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);

        webView.setOnPdfPageChangeListener((currentPage, totalPages) -> {
            pageChanged(currentPage, totalPages);
        });
    }

    private void pageChanged(int currentPage, int totalPages) {
        // Posted through AndroidUtil.handler, so the view updates run on that handler's thread,
        // not the listener's.
        AndroidUtil.handler.post(() -> {
            mPageCountView.setText(AndroidUtil.getString(R.string.pdf_page_count, currentPage, totalPages));
            // Example: a 1-page document leaves the controls hidden, while a 5-page one shows them
            // at its first report.
            if (mControlsView.getVisibility() == View.GONE && totalPages > 1) {
                mControlsView.setVisibility(View.VISIBLE);
            }
        });
    }
}
