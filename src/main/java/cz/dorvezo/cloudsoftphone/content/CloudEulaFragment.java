/*
 * Shows the licence agreement as a web page inside a wizard step of EulaFragmentBase. It builds
 * the same view as the dialog version: PDF controls are attached, the URL comes from eulaUrl after
 * replaceUrlParams, and the progress bar hides 100 ms after the page finishes; agreement is left
 * to the base class.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.softphone.util.PdfControlHandler;
import cz.dorvezo.softphone.widget.WebView;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;

public class CloudEulaFragment extends EulaFragmentBase
{
	@Override
	protected View getEulaView()
	{
		FragmentActivity activity = getActivity();
		View view = activity.getLayoutInflater().inflate(R.layout.eula_web, null);
		WebView webView = view.findViewById(R.id.eula_web_web);
		new PdfControlHandler().initializePdfViewControls(view, webView);
		final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(android.webkit.WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Hides the progress bar 100 ms after the page finishes, posted on the main
				// handler.
				AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
			}
		});
		webView.loadUrl(CloudphoneContext.instance().replaceUrlParams(CloudphoneContext.instance().eulaUrl.get()));
		return view;
	}
}
