/*
 * Extends the softphone application with cloud provisioning: a provisioning file in a private
 * directory, an initial screen parsed once from the assets, and a reset that wipes application
 * data. A reset is requested by a flag in the "reset" preferences and carried out after the
 * library loads and again whenever the onTerminated listeners run. reprovision reads the file on a
 * worker thread and hands the parsed XML to the main thread, which rebuilds the context, updates
 * registrations and reports the outcome. A URI stored by resetAndReprovisionApp or
 * setProvisioningUri is opened in the login alias when onTerminated runs, then cleared.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class CloudphoneApplication extends SoftphoneApplication
{
	public static final String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";

	public static final String EXTRA_RESET_AND_REPROVISION = "extra_reset_and_reprovision";

	private static final String PREFERENCES_RESET = "reset";
	private static final String KEY_RESET_REQUESTED = "requested";

	private Uri mProvisioningUri;
	/**
	 * Holds null until the screen is loaded; after that it holds the screen, or this reference
	 * itself as a marker for a load that returned null, so the load is never repeated.
	 */
	private final AtomicReference<Object> mInitialScreen = new AtomicReference<>();

	public InitialScreen getInitialScreen()
	{
		Object initialScreen = mInitialScreen.get();
		if (initialScreen == null)
		{
			synchronized (mInitialScreen)
			{
				// Checked again under the lock, so two threads racing past the first check load
				// the screen only once.
				initialScreen = mInitialScreen.get();
				if (initialScreen == null)
				{
					initialScreen = loadInitialScreen();
					// A null result is stored as the marker rather than left as null, which would
					// make every later call load again.
					if (initialScreen == null)
						initialScreen = mInitialScreen;

					mInitialScreen.set(initialScreen);
				}
			}
		}

		// Turns the marker back into null for callers.
		return (InitialScreen) (initialScreen == mInitialScreen ? null : initialScreen);
	}

	public void setProvisioningUri(Uri provisioningUri)
	{
		// Only stored here; onTerminated opens it and clears it.
		mProvisioningUri = provisioningUri;
	}

	@Override
	protected void onLibraryLoaded()
	{
		super.onLibraryLoaded();
		// Carries out a reset requested in an earlier run as soon as the library is ready.
		resetIfRequested();

		// Also runs the pending reset each time the onTerminated listeners are raised.
		onTerminated.add(CloudphoneApplication::resetIfRequested);
	}

	@NonNull
	public static CloudphoneApplication instance()
	{
		return (CloudphoneApplication) AndroidUtil.getApplicationContext();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void createContext(@Nullable Xml context)
	{
		// The XML may be null; the same XML is passed both wrapped in a CloudphoneContext and
		// unwrapped.
		Instance.setContext(new CloudphoneContext(context), context);
	}

	@Override
	public boolean isProviderListAvailable()
	{
		return false;
	}

	/**
	 * Reads the provisioning file again and applies it; onReprovisioningResult tells the result on
	 * the main thread.
	 */
	public void reprovision()
	{
		// The path is resolved on the calling thread before the worker starts.
		final File file = getProvisioningFile();
		new Thread(() -> {
			Xml xml = null;
			try (InputStream stream = new FileInputStream(file))
			{
				xml = Xml.parse(stream);
			}
			catch(IOException e)
			{
				// A read failure leaves xml null, so the main thread reports failure and leaves
				// the current context as it is.
				LOG.warning("Failed to read %s: %s", file, e);
			}
			final Xml provisioning = xml;
			// The context is rebuilt first, then registrations and the status notification are
			// updated from it, all on the main thread.
			AndroidUtil.handler.post(() -> {
				if (provisioning != null)
				{
					createContext(provisioning);
					onContextCreated();
					Instance.Registration.updateAll();
					updateStatusNotification();
				}
				// Runs for both outcomes, after the context has been updated on success.
				onReprovisioningResult(provisioning != null);
			});
		}, "reprovision").start();
	}

	@NonNull
	public InitialScreen loadInitialScreen()
	{
		final Xml xml;

		try
		{
			xml = Xml.parse(getAssets().open("initialScreen.xml"));
			// This RuntimeException is not caught by the IOException handler below, so it reaches
			// the caller unwrapped.
			if (xml == null)
				throw new RuntimeException("Failed to parse initial screen XML");
			return new InitialScreen(xml);
		}
		catch(IOException e)
		{
			LOG.error("Failed to load initial screen XML: %s", e);
			// No fallback screen exists; a missing or unreadable asset ends in an exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	@Nullable
	public File getThemePath()
	{
		return new File(Application.Path.data(), "cloudtheme");
	}

	public void onReprovisioningResult(boolean result)
	{
		LOG.debug("reprovisioning done");
		// The theme is reloaded whether or not provisioning succeeded.
		Theme.instance().reload();

		Context context = AndroidUtil.getContext();
		boolean showToast = true;
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
			View contentView = activity.getContentView();
			// A snackbar needs a CoordinatorLayout as the content view or its parent; in every
			// other case, including a context that is not an Activity, a toast is shown.
			if (contentView != null && (contentView instanceof CoordinatorLayout || contentView.getParent() instanceof CoordinatorLayout))
			{
				showToast = false;
				Snackbar snackbar = Snackbar.make(contentView, result ? R.string.reprovisioning_success : R.string.reprovisioning_fail,
						Snackbar.LENGTH_LONG);
				ViewUtil.applyFontToSnackbar(snackbar);
				snackbar.show();
			}
		}
		if (showToast)
		{
			AndroidUtil.toast(true, result ? R.string.reprovisioning_success : R.string.reprovisioning_fail);
		}
	}

	public File getProvisioningFile()
	{
		// getDir creates the private directory if it is missing; the file inside it may not exist
		// yet.
		return new File(getDir("data", Context.MODE_PRIVATE), "provisioning.xml");
	}

	@Override
	public boolean isProvisioned()
	{
		// Provisioned only when the superclass agrees and the file is present, so deleting the
		// file by a reset makes the app unprovisioned.
		return super.isProvisioned() && getProvisioningFile().exists();
	}

	@Override
	public boolean isZrtpEnabled()
	{
		return false;
	}

	@Override
	public boolean isTestProvisioning()
	{
		// A code such as "ABC*" counts as test provisioning; the preferences check short-circuits
		// before the context is read.
		return Instance.preferences != null && CloudphoneContext.instance().provCode.get().endsWith("*");
	}

	@Override
	public boolean isTestBuild()
	{
		// Any build whose release secret fails the check is treated as a test build.
		return !CloudphoneContext.releaseSecretMatches(CloudphoneContext.getReleaseSecret());
	}

	@Override
	public void onTerminated()
	{
		super.onTerminated();
		if (mProvisioningUri != null)
		{
			// setComponent below replaces the LoginActivity class with the alias, so the alias is
			// what gets launched, with the URI as data.
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setData(mProvisioningUri);
			intent.setComponent(new ComponentName(AndroidUtil.getApplicationContext(), ALIAS_LOGIN));
			// Needed because the activity is started from the application context, not from an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Cleared so that later terminations do not open the login screen again.
			mProvisioningUri = null;
		}
	}

	@Override
	public String getProvisioningCode()
	{
		return CloudphoneContext.instance().provCode.get();
	}

	@Override
	public void resetAndReprovisionApp(@NonNull Uri provisioningUri)
	{
		// Stored before ResetActivity starts so that onTerminated can open it afterwards.
		mProvisioningUri = provisioningUri;
		Intent intent = new Intent(this, ResetActivity.class);
		intent.putExtra(EXTRA_RESET_AND_REPROVISION, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Performs a reset that {@link #requestReset()} asked for: the application's data is wiped,
	 * so that it starts fresh.
	 */
	public static void resetIfRequested()
	{
		CloudphoneApplication app = instance();
		// With no flag, the default false returns early and nothing is touched.
		if (!app.getSharedPreferences(PREFERENCES_RESET, MODE_PRIVATE).getBoolean(KEY_RESET_REQUESTED, false))
			return;
		LOG.info("Resetting the application data");
		File dataDir = new File(app.getApplicationInfo().dataDir);
		// Cleared through the API, so that no cached copy writes the values back.
		String[] preferences = new File(dataDir, "shared_prefs").list();
		// list() returns null when the directory is missing, and then no preference file is
		// cleared.
		if (preferences != null)
			for (String name : preferences)
				if (name.endsWith(".xml"))
					app.getSharedPreferences(name.substring(0, name.length() - 4), MODE_PRIVATE).edit().clear().commit();
		File[] files = dataDir.listFiles();
		if (files != null)
			for (File file : files)
				if (!file.getName().equals("lib") && !file.getName().equals("shared_prefs"))
					delete(file);
	}

	private static void delete(File file)
	{
		// A symbolic link is deleted as a link, never followed into its target; listFiles returns
		// null for plain files, so those are deleted directly.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		// A failed deletion is only logged, and the other files are still deleted.
		if (!file.delete())
			LOG.warning("Failed to delete %s", file);
	}

	/**
	 * Asks for a reset, which {@link #resetIfRequested()} performs.
	 */
	public static void requestReset()
	{
		// commit writes synchronously, so the flag is on disk when this returns.
		instance().getSharedPreferences(PREFERENCES_RESET, MODE_PRIVATE).edit().putBoolean(KEY_RESET_REQUESTED, true).commit();
	}

	@Override
	public Typeface getFont(FontFace fontFace)
	{
		String fontName;
		// MEDIUM maps to the bold font, LIGHT to the light one, and every other face to regular.
		switch (fontFace)
		{
			case MEDIUM:
				fontName = "font_bold";
				break;
			case LIGHT:
				fontName = "font_light";
				break;
			default:
				fontName = "font_regular";


		}
		// getIdentifier returns 0 when no font of that name is packaged, for example no
		// "font_light", and the superclass font is used instead.
		int resId = getResources().getIdentifier(fontName, "font", getPackageName());
		if (resId > 0)
		{
			return ResourcesCompat.getFont(CloudphoneApplication.this, resId);
		}
		return super.getFont(fontFace);
	}
}
