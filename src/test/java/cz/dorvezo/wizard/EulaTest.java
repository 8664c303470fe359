/*
 * Exercises the end-user agreement screens: the cloud page and dialog that load the provisioned
 * eulaUrl, a PDF variant, and the theme's local page. A throwaway HTTP server on the loopback
 * sends one fixed body at every path; serve creates it per test, and stop shuts it down
 * afterwards. Web view loading is driven by hand: the shadow records what was loaded, and
 * finishLoading calls the page client's onPageFinished as a real web view would. The PDF test
 * relies on PdfShadows in place of the native renderer.
 */
package cz.dorvezo.wizard;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.TestApp;
import cz.dorvezo.cloudsoftphone.content.CloudEulaDialog;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;
import cz.dorvezo.softphone.wizard.WelcomeWizardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The EULA: the theme's page, and the cloud one loaded from eulaUrl (served here on the loopback). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EulaTest {

	private HttpServer mServer;

	/** @return the base URL of a server that sends the body at any path */
	String serve(byte[] body, String type) throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress for the
		// returned URL; backlog 0 takes the default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// The declared length is the exact body size, so the whole body is written before the
			// exchange is closed.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stop() {
		if (mServer != null) mServer.stop(0);
	}

	/**
	 * Puts eulaUrl and a provCode containing a space into the settings, with one account; the
	 * space tests how substituted values are encoded in the URL.
	 */
	static String provisioning(String eulaUrl) {
		return "<provisioning><settings><eulaUrl>" + eulaUrl + "</eulaUrl><provCode>ab c</provCode></settings>"
				+ "<account><id>a1</id></account></provisioning>";
	}

	/** The page reports it has loaded, as the host's web view would. */
	static void finishLoading(WebView web) {
		// Passes the last loaded URL to the registered client, then advances the looper 100 ms so
		// delayed work posted on page finish can run.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void cloudEulaPageLoadsTheUrlAndAgreeingMovesOn() throws Exception {
		String base = serve("<html><body>Terms</body></html>".getBytes(), "text/html");
		// The %lang% and %provCode% placeholders are filled in the loaded URL: English gives en,
		// and the code "ab c" becomes ab%20c.
		TestApp.start(provisioning(base + "/eula-%lang%.html?code=%provCode%"));
		WelcomeWizardActivity a = WizardTest.launch().get();
		assertEquals("CloudEula", WizardTest.pages(a).get(0));
		WebView web = a.findViewById(R.id.eula_web_web);
		assertEquals(base + "/eula-en.html?code=ab%20c", shadowOf(web).getLastLoadedUrl());
		// The progress bar shows until the page-finish callback, and an HTML page never shows the
		// page controls.
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
		finishLoading(web);
		assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.controlsContainer).getVisibility());

		// Next on the page records the agreement and moves the pager to position 1, so the page is
		// left out of the next launch.
		WizardTest.next(a);
		assertTrue(GuiContext.instance().eulaAgreed.get());
		assertEquals(1, WizardTest.pager(a).getCurrentItem());
		// Agreed once: not asked again.
		assertFalse(WizardTest.pages(WizardTest.launch().get()).contains("CloudEula"));
	}

	@Test
	@Config(shadows = {PdfShadows.Renderer.class, PdfShadows.Page.class})
	public void pdfEulaShowsPageControlsForMoreThanOnePage() throws Exception {
		// ISO-8859-1 turns each character into one byte, which matches how the renderer shadow
		// decodes the file.
		String base = serve(PdfShadows.TWO_PAGES.getBytes(StandardCharsets.ISO_8859_1), "application/pdf");
		TestApp.start(provisioning(base + "/eula.pdf"));
		WelcomeWizardActivity a = WizardTest.launch().get();
		View controls = a.findViewById(R.id.controlsContainer);
		// Loading does not finish on the main looper alone, so this polls up to 100 times, 50 ms
		// apart, idling the looper each time until the controls appear.
		for (int i = 0; i < 100 && controls.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.VISIBLE, controls.getVisibility());
		// Two page objects give the counter 1 / 2; forward and back step between the pages.
		assertEquals("1 / 2", WizardTest.text(controls, R.id.page_count));
		controls.findViewById(R.id.btn_forward).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2 / 2", WizardTest.text(controls, R.id.page_count));
		WizardTest.shot(a.getWindow().getDecorView(), "eula-pdf");
		controls.findViewById(R.id.btn_back).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1 / 2", WizardTest.text(controls, R.id.page_count));
	}

	@Test
	public void themeEulaShowsTheAppName() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// commitNow attaches the fragment at once, so its web view can be found on the next line.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EulaFragmentBase()).commitNow();
		WebView web = a.findViewById(R.id.eula_web_web);
		// The theme page is loaded as data rather than from a URL, so getLastLoadData is read; its
		// %appname% placeholder must be replaced by the app name.
		String html = shadowOf(web).getLastLoadData().data;
		assertFalse(html.contains("%appname%"));
		assertTrue(html.contains(WizardTest.getString(R.string.app_name)));
	}

	@Test
	public void cloudEulaDialogAgreeStoresTheAgreement() throws Exception {
		String base = serve("<html><body>Terms</body></html>".getBytes(), "text/html");
		TestApp.start(provisioning(base + "/eula.html"));
		AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		new CloudEulaDialog().show(a.getSupportFragmentManager(), "eula");
		// Idling lets the fragment transaction run, so the dialog exists before getLatestDialog is
		// called.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		WebView web = dialog.findViewById(R.id.eula_web_web);
		assertEquals(base + "/eula.html", shadowOf(web).getLastLoadedUrl());
		finishLoading(web);
		assertEquals(View.GONE, dialog.findViewById(R.id.progress_bar).getVisibility());
		WizardTest.shot(dialog.getWindow().getDecorView(), "eula-dialog");
		// The agreement stays unset until the positive button is pressed.
		assertFalse(GuiContext.instance().eulaAgreed.get());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(GuiContext.instance().eulaAgreed.get());
	}
}
