/*
 * Shows the licence agreement as a web page inside the dialog of EulaDialogBase and records
 * consent in the cloud context. The page address is the context's eulaUrl after replaceUrlParams;
 * PDF controls are attached before loading, and the progress bar hides 100 ms after the page
 * finishes. Agreeing sets eulaAgreed.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.EulaDialogBase;
import cz.dorvezo.softphone.util.PdfControlHandler;
import cz.dorvezo.softphone.widget.WebView;

public class CloudEulaDialog extends EulaDialogBase
{
	private WebView mWebView;

	@Override
	protected View getEulaView()
	{
		FragmentActivity activity = getActivity();
		View view = activity.getLayoutInflater().inflate(R.layout.eula_web, null);
		mWebView = view.findViewById(R.id.eula_web_web);
		// The PDF controls are bound to the view before the page loads.
		new PdfControlHandler().initializePdfViewControls(view, mWebView);
		final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(android.webkit.WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Hidden 100 ms after loading ends, on the main handler.
				AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
			}
		});
		mWebView.loadUrl(CloudphoneContext.instance().replaceUrlParams(CloudphoneContext.instance().eulaUrl.get()));
		return view;
	}

	@Override
	protected void onAgreed()
	{
		// Only agreement is recorded here; the base class handles everything else.
		CloudphoneContext.instance().eulaAgreed.set(true);
	}

	@Override
	protected int getTitle()
	{
		return 0;
	}
}
