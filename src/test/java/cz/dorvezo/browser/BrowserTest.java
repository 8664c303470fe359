/*
 * Robolectric tests for the in-app browser fragment hosted by HomeActivity. setUp starts the app,
 * builds the activity through its lifecycle and adds a BrowserFragment whose url argument is
 * loaded at once. It then takes the BrowserClient.Api21 that the fragment installed from the
 * shadow WebView. Each test drives that client or the WebChromeClient directly with hand-made
 * requests, errors and messages. The results are read back from Robolectric shadows: the last
 * loaded URL or data, the latest dialog and toast, and the activities started from the home
 * screen.
 */
package cz.dorvezo.browser;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.TestApp;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.broswer.BrowserClient;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.theme.Theme;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser: its client, child windows and file chooser, hosted by the home screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * Kept so a test can move the activity through its lifecycle, as the pause before
	 * onPageStarted does.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private BrowserFragment fragment;
	/**
	 * The fragment's root view must be the WebView itself, or this cast fails.
	 */
	private WebView web;
	/**
	 * Cast to Api21, the variant that takes request-based error callbacks and has the SSL hook
	 * setter used by reflection below.
	 */
	private BrowserClient.Api21 client;

	@Before
	public void setUp() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		fragment = new BrowserFragment();
		Bundle args = new Bundle();
		args.putString("url", "https://example.org/");
		fragment.setArguments(args);
		// commitNow attaches the fragment synchronously, so its view exists on the next line.
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		web = (WebView) fragment.getView();
		client = (BrowserClient.Api21) shadowOf(web).getWebViewClient();
	}

	@Test
	public void pageLoadsWithDialogAndScript() {
		assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
		// Runs the started and finished callbacks for the first page, so the client sees one
		// complete load.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// true means the client took the URL over; it loads it itself in a posted step, hence the
		// idle before the check.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/b"));
		ShadowLooper.idleMainLooper();
		assertEquals("https://example.org/b", shadowOf(web).getLastLoadedUrl());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		assertFalse(loading.isShowing());
		// The last script run refers to the newtab: scheme, the same prefix that
		// shouldOverrideUrlLoading routes to other apps.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("newtab:"));

		// Not visible: no loading dialog.
		controller.pause();
		client.onPageStarted(web, "https://example.org/", null);
		// The same dialog object as before shows that no new dialog was made while paused.
		assertSame(loading, ShadowDialog.getLatestDialog());
	}

	@Test
	public void linksAreRouted() throws Exception {
		assertTrue(client.shouldOverrideUrlLoading(web, "app://contacts"));
		assertEquals("contacts", shadowOf(home).getNextStartedActivity().getStringExtra("cz.dorvezo.softphone.TAB_ID"));

		// No app takes https yet, so newtab: starts nothing and the client shows the error toast
		// instead.
		client.shouldOverrideUrlLoading(web, "newtab:https://example.org/c");
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.error_loading_app), ShadowToast.getTextOfLatestToast());

		// Once an app takes https VIEW intents, the same link goes to it with the newtab: prefix
		// stripped, and the WebView stays on its first page.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("https");
		installApp(filter);
		client.shouldOverrideUrlLoading(web, "newtab:https://example.org/c");
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://example.org/c"), opened.getData());
		assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pageErrorLoadsThemePageOnce() {
		// A failed image leaves the page.
		client.onReceivedError(web, request(false), error("net::ERR_NAME_NOT_RESOLVED"));
		assertNull(shadowOf(web).getLastLoadData());
		// A main-frame failure replaces the page with the theme's error page, loaded as data.
		client.onReceivedError(web, request(true), error("net::ERR_NAME_NOT_RESOLVED"));
		String page = shadowOf(web).getLastLoadData().data;
		assertTrue(page.contains(Theme.getString("@login_registration_error_message")));
		// No %@ left means the format markers in the theme text were filled in.
		assertFalse(page.contains("%@"));
		// One toast for the two errors: the failed image showed none.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(home.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheMissIgnoredOnlyInDefaultCacheMode() {
		// In LOAD_DEFAULT a cache miss is ignored and the page stays; in LOAD_CACHE_ELSE_NETWORK
		// the same error brings up the error page.
		web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		client.onReceivedError(web, request(true), error("net::ERR_CACHE_MISS"));
		assertNull(shadowOf(web).getLastLoadData());
		web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		client.onReceivedError(web, request(true), error("net::ERR_CACHE_MISS"));
		assertTrue(shadowOf(web).getLastLoadData().data.contains(Theme.getString("@login_registration_error_message")));
	}

	@Test
	public void sslErrorsGoToTheHook() throws Exception {
		List<String> calls = new ArrayList<>();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { calls.add("proceed"); }
			@Override public void cancel() { calls.add("cancel"); }
		};
		// With no hook set, an untrusted-certificate error is cancelled.
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("example.org", "CA", "", ""), "https://example.org/");
		client.onReceivedSslError(web, handler, error);
		assertEquals(Collections.singletonList("cancel"), calls);

		// The hook type is package-private: a proxy stands for the browser's own handler.
		Class<?> hookType = Class.forName("cz.dorvezo.softphone.broswer.BrowserClient$SSLErrorHandler");
		// The proxy treats every call on the hook alike: it calls proceed on the first argument,
		// taken to be the SslErrorHandler, and returns true.
		Object hook = Proxy.newProxyInstance(hookType.getClassLoader(), new Class<?>[]{hookType}, (p, m, a) -> {
			((SslErrorHandler) a[0]).proceed();
			return true;
		});
		Method set = BrowserClient.Api21.class.getMethod("setSslErrorHandler", hookType);
		set.invoke(client, hook);
		// Cleared so that only the second error's answer is checked.
		calls.clear();
		client.onReceivedSslError(web, handler, error);
		assertEquals(Collections.singletonList("proceed"), calls);
	}

	@Test
	public void childWindowOpensInDialogAndBackCloses() {
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// The transport is how onCreateWindow hands back the new WebView, through the result
		// message addressed to the main looper.
		WebView.WebViewTransport transport = web.new WebViewTransport();
		// Not a dialog request, but a user gesture; true means the client made a child window.
		assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
		WebView child = transport.getWebView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The child gets a BrowserClient of its own, so its links are routed like the main page's.
		assertTrue(shadowOf(child).getWebViewClient() instanceof BrowserClient);

		// With two history entries the child can go back: the first Back steps back once and keeps
		// the dialog, and the next Back dismisses it.
		shadowOf(child).pushEntryToHistory("https://example.org/1");
		shadowOf(child).pushEntryToHistory("https://example.org/2");
		dialog.onBackPressed();
		assertEquals(1, shadowOf(child).getGoBackInvocations());
		assertTrue(dialog.isShowing());
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());

		// The page closes its own window.
		transport = web.new WebViewTransport();
		chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		// The child's own chrome client handles onCloseWindow by dismissing its dialog.
		shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fileChooserAsksThenDeliversOnce() throws Exception {
		// A camera app must be installed for the photo option to be offered; its component is kept
		// so it can be removed later.
		ComponentName camera = installApp(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

		List<Uri[]> delivered = new ArrayList<>();
		ValueCallback<Uri[]> page = delivered::add;
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// No chooser params; true means the client keeps the callback and will answer it once.
		assertTrue(chrome.onShowFileChooser(web, page, null));
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		// Three permissions are asked before any chooser opens, and the only activity started so
		// far is the permission request.
		assertEquals(3, asked.requestedPermissions.length);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		// Granting them and then reporting three zeros, each PERMISSION_GRANTED, lets the chooser
		// open.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);

		// The chooser wraps GET_CONTENT and offers the camera capture as its first initial intent,
		// whose output is a file URI.
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		Uri photoFile = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("file", photoFile.getScheme());

		Uri picked = Uri.parse("content://org.example/1");
		// The second result for the same chooser is ignored because the callback was already
		// answered, so delivered holds one entry.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(1, delivered.size());
		assertEquals(picked, delivered.get(0)[0]);

		// The camera wrote the picture: no data, the prepared file.
		chrome.onShowFileChooser(web, page, null);
		chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		photoFile = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(photoFile, delivered.get(1)[0]);

		// Cancelled.
		chrome.onShowFileChooser(web, page, null);
		// Cancelling still answers the page, with null, so delivered now has three entries.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, delivered.size());
		assertNull(delivered.get(2));

		// No camera app: the content picker alone.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(camera);
		chrome.onShowFileChooser(web, page, null);
		chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

		// The camera denied: the content picker still opens.
		installApp(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
		chrome.onShowFileChooser(web, page, null);
		asked = shadowOf(home).getLastRequestedPermission();
		// The result holds a single DENIED value, and the chooser must still open, without the
		// photo intent.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}

	/** Installs an app whose activity takes the filter's intents. */
	private static ComponentName installApp(IntentFilter filter) throws Exception {
		// The action's hash code makes the component name differ per action, so the https viewer
		// and the camera don't collide; installing the same action again gives the same name,
		// which addActivityIfNotPresent leaves as it is.
		ComponentName app = new ComponentName("org.example", "org.example.Activity" + filter.getAction(0).hashCode());
		// An activity must declare CATEGORY_DEFAULT for implicit intents to resolve to it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	/**
	 * Only isForMainFrame differs between requests; every other field returns a fixed value.
	 */
	private static WebResourceRequest request(boolean mainFrame) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse("https://example.org/"); }
			@Override public boolean isForMainFrame() { return mainFrame; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/**
	 * Every error has the host-lookup code and only the description varies, so the cache-miss test
	 * shows the client tells errors apart by that text.
	 */
	private static WebResourceError error(String description) {
		return new WebResourceError() {
			@Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			@Override public CharSequence getDescription() { return description; }
		};
	}
}
