/*
 * Wizard page showing the license agreement as HTML in a WebView, shown until the user agrees.
 * Agreeing stores the flag and tells the context the EULA was processed; the next button reads as
 * an agree label.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

public class EulaFragmentBase extends WizardFragment {

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The base view is built but dropped; the EULA layout is returned in its place.
        super.onCreateView(inflater, container, savedInstanceState);
        return getEulaView();

    }

    @Override
    public boolean wantsToBeShown() {
        // Once eulaAgreed is true the page is skipped for good.
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    protected boolean onAgree() {
        // The flag is set before eulaProcessed is called.
        GuiContext.instance().eulaAgreed.set(true);
        GuiContext.instance().eulaProcessed();
        return true;
    }

    protected View getEulaView() {

        View view = getActivity().getLayoutInflater().inflate(R.layout.eula_layout, null);

        WebView webView = view.findViewById(R.id.eula_web_web);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is hidden 100 ms after the page finishes loading.
                AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
            }
        });

        // Each %appname% placeholder in the theme's EULA is replaced with the app name.
        String eula = Util.getEulaFromTheme().replace("%appname%", AndroidUtil.getString(R.string.app_name));

        webView.loadData(eula, "text/html", "UTF-8");
        return view;
    }

    @Override
    public String getNextButtonText() {
        return AndroidUtil.getString(R.string.wizard_agree);
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "eula";
    }

}
