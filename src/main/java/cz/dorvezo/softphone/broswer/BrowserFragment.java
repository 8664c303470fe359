/*
 * Hosts one WebView that loads the "url" argument, and shows any window a page opens in a dialog.
 * onCreateView configures the main view, then attaches the chrome handler, whose file chooser
 * results come back through onActivityResult. When a page asks for a new window, onCreateWindow
 * builds a second WebView with the same settings and shows it in a BrowserDialog. It then hands
 * that view to WebView through the transport message. mIsChildShown tracks whether the dialog is
 * up. BrowserClient is told the browser is visible between onResume and onPause.
 */
package cz.dorvezo.softphone.broswer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.softphone.util.ChromeClientHandler;

/**
 * In-app browser: a WebView driven by {@link BrowserClient}, with file choosers handled by
 * {@link ChromeClientHandler}. A page that opens a new window gets it in a {@link BrowserDialog}.
 * The page to open is the "url" argument.
 */
public class BrowserFragment extends Fragment {

    private WebView mWebView;
    private ChromeClientHandler mChromeClientHandler;
    private BrowserDialog mDialog;
    /** The child window's web view, shown in the dialog. */
    WebView mNewWebView;
    boolean mIsChildShown;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mWebView = new WebView(requireContext());
        setUp(mWebView);
        // Uses the fragment's startActivityForResult, so chooser results arrive in this fragment's
        // onActivityResult.
        mChromeClientHandler = new ChromeClientHandler(this::startActivityForResult);
        mChromeClientHandler.setOnCreateWindowListner(this::onCreateWindow);
        mWebView.setWebChromeClient(mChromeClientHandler.getWebChromeClient());
        // Without a "url" argument the view stays blank.
        String url = getArguments() != null ? getArguments().getString("url") : null;
        if (url != null) mWebView.loadUrl(url);
        return mWebView;
    }

    private void setUp(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with setSupportMultipleWindows, this makes WebView call onCreateWindow instead
        // of loading a new window in the same view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        webView.setWebViewClient(BrowserClient.create(requireContext()));
    }

    private boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        mNewWebView = new WebView(requireContext());
        setUp(mNewWebView);
        // The child gets its own chrome client, so a window.close() in the child page dismisses
        // the dialog.
        mNewWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                closeChild();
            }
        });
        mDialog = new BrowserDialog(this, requireContext());
        mDialog.setContentView(mNewWebView);
        // Dismissing by back or by an outside tap also clears the flag.
        mDialog.setOnDismissListener(d -> mIsChildShown = false);
        mDialog.show();
        mIsChildShown = true;
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(mNewWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Works when no child was ever opened or the dialog is already gone.
     */
    private void closeChild() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mIsChildShown = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the pending file chooser callback gets the chosen file, or null.
        mChromeClientHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        BrowserClient.setBrowserVisibile(true);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause(), mirroring onResume, which sets it after super.
        BrowserClient.setBrowserVisibile(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Any child dialog is closed before the main WebView is destroyed.
        closeChild();
        mWebView.destroy();
        super.onDestroyView();
    }
}
