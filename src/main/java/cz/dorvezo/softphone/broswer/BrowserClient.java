/*
 * Controls navigation, errors and the page lifecycle of a WebView, leaving page content to the
 * injected browser.js. create returns Api23 on Android M and later and Api21 otherwise. URLs
 * starting with http load in the same view; newtab and unknown schemes open in external apps
 * through ACTION_VIEW; app URLs go to the application's URL command processor. Page start and
 * finish notify an optional OnPageChangeListener, show and hide a loading dialog while the shared
 * visibility flag is set, and inject browser.js. Main-frame errors not judged harmless replace the
 * page with a themed local error page, and a success flag clears history so that error page cannot
 * be reached by going back.
 */
package cz.dorvezo.softphone.broswer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Conversions;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * An inner part of {@link BrowserFragment}. It takes care of basic native stuff like
 * errors, starting new URLs, SSL errors and so on.
 * <p>
 * It is not meant to parse/analyze web page content. This should be done within
 * JavaScript with all pages loaded inside the {@link android.webkit.WebView}.
 */
public class BrowserClient extends WebViewClient {
    private final static Log LOG = new Log(BrowserClient.class);
    /**
     * This flag is static, so one value is shared by every client; onPageStarted shows the loading
     * dialog only while it is true.
     */
    private static boolean mIsBrowserVisibile;

    public static void setBrowserVisibile(boolean isBrowserVisibile) {
        mIsBrowserVisibile = isBrowserVisibile;
    }

    /**
     * @return {@link BrowserClient} suitable for the current OS version. Just use as normal {@link WebViewClient}.
     */
    @NonNull
    public static Api21 create(@NonNull Context context) {
        // Api23 adds the onReceivedError overload that takes a WebResourceRequest, which exists
        // from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Api23(context);
        } else {
            return new Api21(context);
        }
    }

    /**
     * The constructor is private, so only the nested classes can extend BrowserClient.
     */
    private BrowserClient() {}

    // ----------------------

    /**
     * Call this to override the built-in SSL fault handler.
     *
     * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView,
     * android.webkit.SslErrorHandler, android.net.http.SslError)
     */
    interface SSLErrorHandler {
        /**
         * Return 'true' when the SSL error was processed and the {@code handler} was used
         * to proceed.
         */
        boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
    }

    /**
     * Listen to certain states in the loading of the page.
     *
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, String,
     * android.graphics.Bitmap)
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, String)
     */
    public interface OnPageChangeListener {
        /**
         * @see BrowserClient#onPageStarted(WebView, String, Bitmap)
         */
        void onPageStarted();

        /**
         * @see BrowserClient#onPageFinished(WebView, String)
         */
        void onPageFinished();
    }

    /**
     * API 21+.
     */
    public static class Api21 extends BrowserClient {
        protected final @NonNull Context mContext;
        /**
         * This field is non-null from the loading dialog created in onPageStarted until
         * onPageFinished dismisses it, which stops a second dialog being stacked on top.
         */
        protected ProgressDialog mLoading;
        private OnPageChangeListener mOnPageChangeListener;
        private SSLErrorHandler mSslErrorHandler;
        /**
         * true, when the last page was loaded successfully.
         */
        private boolean mIsPageLoadedSuccessfully;
        /**
         * Holds the content of the browser.js asset, or null when it could not be read; in that
         * case onPageFinished injects nothing.
         */
        private final String mJavascript;

        public void setSslErrorHandler(SSLErrorHandler handler) {
            mSslErrorHandler = handler;
        }

        public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
            mOnPageChangeListener = onPageChangeListener;
        }

        public Api21(@NonNull Context context) {
            String js = null;
            mContext = context;

            // A read failure is only logged; the client still works, just without the script.
            try {
                js = Conversions.toString(context.getAssets().open("browser.js"));
            } catch (IOException e) {
                LOG.fail("Failed to read browser JavaScript: %s", e);
            }

            mJavascript = js;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true below means WebView never loads a URL on its own; every URL goes
            // through one of these branches.
            if(url.startsWith("http") || url.startsWith("https")) {
                view.loadUrl(url);
            } else if (url.startsWith("newtab")) {
                // This drops the first seven characters, the word newtab and the one character
                // after it, and opens the rest in an external app.
                openUrl(url.substring(7));
            } else if (url.startsWith("app")) {
                // The whole URL, prefix included, is handed to the command processor.
                SoftphoneApplication.instance().getUrlCommandProcessor().processCommandUrl(url);
            } else {
                // Any other scheme, for example tel or mailto, is offered to an external app.
                openUrl(url);
            }
            return true;
        }

        private void openUrl(@NonNull String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The activity is started only when some app can handle the intent, which avoids
            // ActivityNotFoundException; otherwise the user gets a toast.
            if (isCallableIntent(intent)) {
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_app),
                        Toast.LENGTH_SHORT).show();
            }
        }

        private boolean isCallableIntent(@NonNull Intent intent) {
            // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are
            // the ones an implicit startActivity can reach.
            return AndroidUtil.getApplicationContext().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A handler that returns true has already used the SslErrorHandler, so the default
            // handling must not run as well.
            if (mSslErrorHandler != null && mSslErrorHandler.onSslErrorReceived(handler, error)) {
                return;
            }

            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // some errors can be ignored. For example ERR_CACHE_MISS, which could occur
            // such as:
            //  * loading back the same page in history (go back)
            //  * post data on the same page (i.e. login/register)
            if (shouldIgnorePageError(view, description)) {
                LOG.warning("Ignoring error \"%s\" while loading %s", description, failingUrl);
                return;
            }
            loadErrorPage(view);
        }

        /**
         * @return true if the error can be ignored
         */
        protected boolean shouldIgnorePageError(WebView view, String description) {
            // An empty or null description is never ignored, so it always leads to the error page.
            if (TextUtils.isEmpty(description)) {
                return false;
            }
            // Only the exact text net::ERR_CACHE_MISS under cache mode LOAD_DEFAULT is ignored;
            // the same miss under any other cache mode shows the error page.
            if (description.equals("net::ERR_CACHE_MISS") &&
                    (view != null && view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT )) {
                // a cache miss with the default cache mode is not treated as a page error
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageStarted();
            }
            // The loading dialog is indeterminate and cancelable, so the user can close it with
            // back.
            if ((mLoading == null) && (mIsBrowserVisibile)) {
                mLoading = ProgressDialog.show(mContext, null, Util.getFontSpannableString(
                        mContext.getString(R.string.loading)), true, true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The flag still describes the previously finished page. It starts false, so the very
            // first finished load also clears history.
            if (!mIsPageLoadedSuccessfully) {
                // error page was loaded into webView, so the user must not go back to it
                view.clearHistory();
            }
            // Pages loaded through loadData finish with a URL containing ERROR_PAGE_STARTS_WITH.
            // After loadErrorPage the flag therefore becomes false, and the next normal page that
            // finishes clears history, dropping the error page entry.
            mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageFinished();
            }
            // Any exception from dismissing is only printed, so the script injection below still
            // runs.
            try {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                    mLoading = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mJavascript != null) {
                // The script runs after every finished load, the error page included, and its
                // result is not collected.
                view.evaluateJavascript(mJavascript, null);
            }
        }

        protected void loadErrorPage(WebView view) {
            // The failing load is stopped before local content replaces it.
            view.stopLoading();
            // Theme.open looks for browser_tab_web_error with extension htm or html under the
            // theme's html folder.
            String pageHtmlErrorContent = Conversions.toString(
                    Theme.instance().open(PATH_ERROR_LOCAL, LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS));

            if (pageHtmlErrorContent != null) {
                // Every %@ placeholder in the page is replaced by the themed login and
                // registration error text.
                if (pageHtmlErrorContent.contains(ERROR_CUSTOM_MESSAGE)) {
                    String errorMessage = Theme.getString("@login_registration_error_message");
                    pageHtmlErrorContent = pageHtmlErrorContent.replace(ERROR_CUSTOM_MESSAGE, errorMessage);
                }
                // loadData gives the page a data:text/html URL, which onPageFinished recognises as
                // the error page.
                view.loadData(pageHtmlErrorContent, "text/html; charset=utf-8", "UTF-8");
            }

            // keep it false this will prevent going back in history and make error page again
            mIsPageLoadedSuccessfully = false;
            // The toast is shown even when no error page content was found, so the user is always
            // told the load failed.
            Toast.makeText(mContext, mContext.getString(R.string.error_loading_page),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // -----------------------------------

    /**
     * API 23+.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 extends Api21 {
        public Api23(@NonNull Context context) {
            super(context);
        }

        /**
         * This overload carries the request, so a failed image or script can be told apart from a
         * failure of the page itself.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed image or script leaves the page as it is.
            if (!request.isForMainFrame()) {
                return;
            }

            CharSequence description = error.getDescription();
            // A missing description becomes null, which the check below treats like an empty text,
            // so the error page is loaded.
            String errorText = description != null ? description.toString() : null;

            // some errors can be ignored. For example ERR_CACHE_MISS, which could occur
            // such as:
            //  * loading back the same page in history (go back)
            //  * post data on the same page (i.e. login/register)
            if (!TextUtils.isEmpty(errorText) && shouldIgnorePageError(view, errorText)) {
                LOG.warning("Ignoring error \"%s\" while loading %s", errorText, request.getUrl());
                return;
            }

            loadErrorPage(view);
        }
    }

    // ------- Constants ------

    public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";
    /**
     * This folder, together with the base name and extensions below, is passed to Theme.open to
     * find the themed error page.
     */
    public static final File PATH_ERROR_LOCAL = new File("html");
    public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
    public static final String[] ERROR_LOCAL_FORMATS = {"htm", "html"};
    /**
     * This placeholder in the themed error page is replaced with the error message text.
     */
    public static final String ERROR_CUSTOM_MESSAGE = "%@";
    /**
     * This text is matched anywhere in a finished URL to tell the loadData error page apart from
     * real pages.
     */
    public static final String ERROR_PAGE_STARTS_WITH = "data:text/html;";
}
