/*
 * Works directly on BrowserFragment state: it reads the fragment's mNewWebView and, when closing,
 * resets the fragment's mIsChildShown flag.
 */
package cz.dorvezo.softphone.broswer;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog hosting the fragment's child web view; back navigates its history before closing.
 */
class BrowserDialog extends Dialog {

    final BrowserFragment fragment;

    BrowserDialog(BrowserFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // Each back press goes one page back; only when there is no history left is the flag
        // cleared and the dialog closed by the default back handling.
        if (fragment.mNewWebView.canGoBack()) {
            fragment.mNewWebView.goBack();
        } else {
            fragment.mIsChildShown = false;
            super.onBackPressed();
        }
    }

}
