package cz.dorvezo.app;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.CampaignUtil;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The singleton class of the application.
 * Extend and set in the Android Manifest as application class.
 */
public abstract class Application extends android.app.Application
		implements Listeners.OnNetworkChangeDetected, Listeners.OnCallThroughResult {

	public static final Log LOG = new Log(Application.class);

	/** Notifications queue. Guarded by itself. */
	private static final List<Map<String, String>> sPushes = new LinkedList<>();

	public enum FontFace {
		LIGHT, REGULAR, MEDIUM
	}

	private static final String PUSH_ALERT_CALL_MISSED = "incoming_call_missed";

	/** All OnFlushCache objects registered at this moment. */
	public static final Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<>());

	/** Observers of the termination process. */
	public static final Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<>());

	/** Listeners for the library. */
	public static final Listeners listeners = new Listeners() {

		// A custom ringtone comes from the contact first, then from the account's default call
		// tone.
		@Override
		public @Nullable Object getRingtone(@NonNull final CallEvent call) {

			// Detect if the caller wants the standard ring.
			final String notificationLevel = call.getStream().getAttribute("notification");
			RingtoneItem defaultRingtone = RingtoneHandler.getInstance().getCurrentCallTone(call.getAccountId());
			// Only an absent or "0" notification attribute lets a custom ringtone play.
			if (notificationLevel != null && !notificationLevel.equals("0"))
				return null; // Means the media should be playing the normal ring instead!

			final String ringtonePath = Application.instance().getContactRingtone(call);
			Uri uri = null;
			if (!TextUtils.isEmpty(ringtonePath)) {
				uri = Uri.parse(ringtonePath);
			} else if (defaultRingtone.getResource() instanceof Uri) {
				uri = (Uri) defaultRingtone.getResource();
			} else {
				// Get ringtone using its resource name.
				return RingtoneHandler.getInstance().getRingtone(String.valueOf(defaultRingtone.getResource()));
			}

			// With Do Not Disturb on, a MediaPlayer is returned instead of a Ringtone.
			return (DndUtil.isDndOn())
					? MediaPlayer.create(AndroidUtil.getContext(), uri)
					: RingtoneManager.getRingtone(AndroidUtil.getContext(), uri);

		}
	};

	/** The termination procedure. */
	public static final TerminateTask terminator = new TerminateTask() {
		@Override
		public void execute() {
			// Ask all running activities to finish themselves, without waiting for them.
			Activity.finishAll();
			// If the application never started, the library-side termination is skipped and
			// observers are notified directly.
			if (Application.isRunning())
				super.execute();
			else
				onTerminated();
		}

		@Override
		protected void onTerminated() {
			// Notify observers first
			for (OnTerminated onTerminated : Application.onTerminated)
				onTerminated.onTerminated();

			// Proceed with termination
			super.onTerminated();
		}

		@Override
		public void cancel() {
			// Cancelling has no effect before the application has started.
			if (Application.isRunning())
				super.cancel();
		}
	};

	/**
	 * `true` once the application has been started by {@link #onStart()}.
	 */
	private boolean mRunning = false;

	/** It is `true` iff the application is running on a tablet. */
	private boolean mTablet;

	/**
	 * The push handler for this platform. This is initialized on-demand (not during construction,
	 * but before it's first use)
	 */
	@NonNull
	private final AtomicReference<Object> mPushHandler = new AtomicReference<>();


	/**
	 * Active call action sheet config
	 * Accessed from multiple threads
	 */
	private volatile CallActionSheetConfig mCurrentActionSheetConfig;

	/** The application's metadata. Initialized upon first access. */
	@NonNull
	private final AtomicReference<Object> mMetaData = new AtomicReference<>();

	/**
	 * Checks whether the application is running on a tablet.
	 */
	public boolean isTablet() {
		return mTablet;
	}

	/**
	 * Returns the push handler for this application. If it doesn't exist yet, it is instantiated.
	 *
	 * This method may be called from any thread.
	 */
	@NonNull
	public PushHandler getPushHandler() {
		// Double-checked locking, so createPushHandler runs at most once even with concurrent
		// callers.
		Object result = mPushHandler.get();
		if (result == null) {
			synchronized (mPushHandler) {
				result = mPushHandler.get();
				if (result == null) {
					result = createPushHandler();
					if (result == null)
						result = mPushHandler;
					mPushHandler.set(result);
				}
			}
		}
		// The marker value is turned back into null.
		return (PushHandler) (result == mPushHandler ? null : result);
	}

	@NonNull
	public Bundle getMetaData() {
		Object result = mMetaData.get();
		if (result == null) {
			synchronized (mMetaData) {
				result = mMetaData.get();
				if (result == null) {
					// The same marker scheme as the push handler, so loadMetaData runs at most
					// once.
					result = loadMetaData();
					if (result == null)
						result = mMetaData;
					mMetaData.set(result);
				}
			}
		}
		return (Bundle) (result == mMetaData ? null : result);
	}

	/**
	 * @return the current call action sheet config
	 */
	public CallActionSheetConfig getCurrentActionSheetConfig() {
		return mCurrentActionSheetConfig;
	}

	public void setCurrentActionSheetConfig(CallActionSheetConfig currentActionSheetConfig) {
		this.mCurrentActionSheetConfig = currentActionSheetConfig;
	}

	/**
	 * Returns the sole application instance.
	 * @throws IllegalStateException If no object has been instantiated as `Application`.
	 */
	@NonNull
	public static Application instance() {
		// Throws if called before onCreate has stored the context.
		if (!AndroidUtil.hasContext())
			throw new IllegalStateException("Invalid application specified in Android Manifest");
		return (Application) AndroidUtil.getApplicationContext();
	}

	/**
	 * Called after the operating system instantiates the application object.
	 */
	@Override
	@MainThread
	public void onCreate() {
		super.onCreate();
		LOG.info("Creating...");

		// Keep the instance
		AndroidUtil.setContext(this);
		mTablet = getResources().getBoolean(R.bool.tablet);
		// WE DO NOT COLLECT ANY ANALYTICS
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		firebaseAnalytics.setAnalyticsCollectionEnabled(false);
	}

	/**
	 * Creates and starts the {@link Instance}. This method is called
	 * from {@link #start()}.
	 */
	@MainThread
	public void onStart() {
		// start() checks isRunning first, so this only throws on a direct second call.
		if (isRunning())
			throw new IllegalStateException("The application has already started");

		Xml xml = null;

		// Try loading the provisioning XML file
		InputStream stream = Theme.instance().open(null, "provisioning", new String[]{"xml"});
		if (stream == null) {
			try {
				stream = getAssets().open("provisioning.xml");
			} catch (FileNotFoundException e) {
				// A missing file is ok
			} catch (IOException e) {
				LOG.fail("Failed to read provisioning.xml from assets: %s", e);
			}
		}
		if (stream == null) {
			try {
				stream = new FileInputStream(new File(Path.data(), "provisioning.xml"));
			} catch (FileNotFoundException e) {
				// A missing file is ok
			}
		}
		if (stream != null) {
			xml = Xml.parse(stream);
			// A parse failure is only logged; startup continues without provisioning.
			if (xml == null)
				LOG.fail("Failed to parse provisioning XML");
		}
		// The context must exist before listeners are registered and before the running flag is
		// set.
		createContext(xml);

		// Start listeners
		listeners.register(this);
		Instance.setObserver(listeners);
		// Set before onContextCreated, so the code that follows already sees isRunning() as true.
		mRunning = true;

		// Initiate services
		onContextCreated();
		GuiContext.instance().onInitialized();
		getPushHandler().register();
		migrateQuickDial();
		Activity.updateApplicationLifecycle();
		Instance.Registration.updateAll();

		WebView.setWebContentsDebuggingEnabled(GuiContext.instance().remoteDebugWebview.get());
	}

	/**
	 * Starts the C layer, if it is not running. If there are any background notifications
	 * waiting for processing, these are processed as well. It is safe to call this method
	 * anytime, subsequent calls only process the queued notifications.
	 */
	@MainThread
	public static void start() {
		Application application = Application.instance();

		//Note: Load native library before starting service where we require JNI methods there.
		loadLibrary();
		if (!isRunning()) {
			application.onStart();
		}

		// Runs on every call, so repeated start() calls still drain queued pushes.
		application.handlePushes();
	}


	/**
	 * Flushes caches when the system reports low memory.
	 */
	@Override
	public void onTrimMemory(int level) {
		// Only these trim levels flush caches; other levels only reach the superclass.
		if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL ||
				level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_MODERATE) {
			trimMemory();
		}
		super.onTrimMemory(level);
	}

	/**
	 * Manually flushes cached pieces to reduce memory usage.
	 */
	public void trimMemory() {
		flushCaches();
	}

	/**
	 * Tells all registered observers to clear their caches, so that they reduce
	 * their memory footprint.
	 */
	private void flushCaches() {
		LOG.info("Flushing caches");
		// The set holds observers weakly, so collected observers drop out without unregistering.
		for (OnFlushCache onCacheTrim : onFlushCache)
			onCacheTrim.onFlushCache();
	}

	/**
	 * @return `true` if the application has been started, `false` otherwise.
	 */
	public static boolean isRunning() {
		// Goes through instance(), so this throws before onCreate.
		return Application.instance().mRunning;
	}

	/**
	 * Called to notify us about a new push notification.
	 * The notification is queued for further processing.
	 * This method may be called from any thread.
	 */
	public static void handlePush(@NonNull Map<String, String> push) {
		// The push is queued before start is requested, so start() finds it when it drains the
		// queue.
		synchronized (sPushes) {
			LOG.info("Push notification %H queued for handling", push);
			sPushes.add(push);
		}
		AndroidUtil.rendezvous(Application::start);
	}

	/**
	 * Processes received push notifications. Notifications received before calling
	 * {@link #start()} for the first time are stored and processed here. The method
	 * is called from {@link #start()}.
	 * This method is called in the {@link MainThread}.
	 */
	@MainThread
	protected void handlePushes() {
		// The lock is held over the whole loop and the clear. Pushes arriving meanwhile wait and
		// are not cleared unprocessed. Concurrent adds cannot break the iteration.
		synchronized (sPushes) {
			for (Map<String, String> push : sPushes) {
				try {
					String type = push.get("alert");
					LOG.info("Handling push notification %H", push);

					// Pushes without an alert, or with a missed-call alert, go to the library as
					// XML. Any other alert goes to the subclass.
					if (type == null || PUSH_ALERT_CALL_MISSED.equals(type)) {
						Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
					} else {
						processPushAlert(push, type);
					}
				} catch (Throwable ex) {
					// A failing push is logged without stopping the rest. It is still cleared with
					// the others.
					LOG.warning("Push handling failed: %s", ex);
				}
			}
			sPushes.clear();
		}
	}

	/**
	 * This callback is called from handlePushes() to process push notifications carrying an alert.
	 * It is called from the MainThread.
	 */
	protected abstract void processPushAlert(@NonNull Map<String, String> push, @NonNull String alert);

	@MainThread
	public static void loadLibrary() {
		// A non-null library means it is already loaded. In that case onLibraryLoaded is not
		// called again.
		if (Instance.library != null)
			return;
		Application application = Application.instance();
		Instance.loadLibrary(application);
		application.onLibraryLoaded();
	}

	@MainThread
	protected void onLibraryLoaded() {
		CampaignUtil.fetchReferrerInfo();
	}

	/**
	 * @return the application meta data from the manifest, or an empty bundle.
	 */
	@NonNull
	protected Bundle loadMetaData() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Falls back to an empty bundle when the manifest has no metadata or the package
			// lookup fails.
			if (info.metaData != null)
				return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.fail(new Location().up(), e);
		}
		return new Bundle();
	}


	/**
	 * This method is called each time the network interface changes association.
	 * @param network A new network interface.
	 */
	@Override
	@MainThread
	public void onNetworkChangeDetected(@NonNull Network network) {
		// Push registration is renewed on every change except loss of network.
		if (network != Network.None)
			getPushHandler().register();
	}

	/**
	 * This method is called when the library detects that CallThrough feature has been enabled in the phone account.
	 */
	@Override
	public boolean onCallThroughResult(@NonNull CallEvent call, @NonNull PeerAddress callee) {
		// Call-through needs telephony, except on an emulator. Without it, nothing is dialled and
		// false is returned.
		if (!GsmCallUtil.checkSystemFeature() && !Util.isEmulator()) {
			LOG.warning("Device can't call over GSM, call-through failed");
			return false;
		}

		// The GSM number is dialled whether or not the permission is granted. This method returns
		// true without waiting for that callback.
		Permission.fromStrings(Manifest.permission.WRITE_CONTACTS).request((permissions, success) -> {
			if (success == Permission.Status.Granted) {
				try {
					AccountXml account = Instance.Registration.getAccount(call.getAccountId());
					if (account == null) {
						LOG.error("Invalid account %s",  call.getAccountId());
						return;
					}
					String callerInfo = account.getString("cth_contact_title");
					// An empty account title falls back to the theme string.
					if (TextUtils.isEmpty(callerInfo))
						callerInfo = Theme.getString("@call_through_contact");

					if (callerInfo == null) {
						LOG.error("No title for call-through");
						return;
					}

					// Records the call-through number as a native phone contact
					if ("1".equals(account.getString("createCallthroughContact")))
						Util.createCallThroughContact(callerInfo, callee.get());
				} finally {
					// The finally block dials even when an invalid account or missing title ends
					// the block early.
					dialGsm(callee.get());
				}
			} else {
				dialGsm(callee.get());
			}
		});
		return true;
	}

	/**
	 * Triggers GSM call using number. By default it is called from
	 * {@link #onCallThroughResult(CallEvent, PeerAddress)} and uses {@link GsmCallUtil#dialGsm(String)}.
	 * Override this method to skip calling over GSM in some deployments.
	 *
	 * @param phoneNumber GSM phone number
	 */
	protected void dialGsm(final String phoneNumber) {
		GsmCallUtil.dialGsm(phoneNumber);
	}

	/**
	 * Called when the task is removed from the recent list.
	 */
	public void onTaskRemoved() {
		// Activities are finished first, then observers flush their caches.
		Activity.finishAll();
		flushCaches();
	}

	/**
	 * Override this method to load custom themes for your application
	 */
	@Nullable
	public File getThemePath() {
		return null;
	}

	/**
	 * Determine if service provider list can be shown during account add.
	 */
	public boolean isProviderListAvailable() {
		return true;
	}

	public abstract boolean isZrtpEnabled();

	@MainThread
	protected abstract void onContextCreated();

	/**
	 * This method is called from {@link #onStart()} to initialize the context.
	 */
	@MainThread
	public abstract void createContext(@Nullable Xml provisioning);

	/**
	 * NOTE: This method is called lazily on first access to the push handler, which may
	 * happen from any thread. The object being returned must be thread-safe.
	 */
	@MainThread
	@NonNull
	protected abstract PushHandler createPushHandler();

	/** Application specific method, provide custom ring tone path. */
	protected abstract String getContactRingtone(CallEvent call);

	/**
	 * Update notification channel with default/custom properties
	 */
	public abstract void updateNotificationChannel();

	/**
	 * Migrates the quick dials. Called from {@link #onStart()}.
	 */
	public abstract void migrateQuickDial();

	/**
	 * Resolves the directories the library keeps its files in.
	 */
	public static class Path {
		@NonNull
		public static File data() {
			return instance().getDir("data", MODE_PRIVATE);
		}

		@NonNull
		public static File temp() {
			return instance().getDir("temp", MODE_PRIVATE);
		}

		@NonNull
		public static File cache() {
			return instance().getCacheDir();
		}
	}

	/**
	 * This interface is used to release caches when the application runs into memory trouble.
	 */
	public interface OnFlushCache {
		/** This method is called on the main thread. */
		@MainThread
		void onFlushCache();
	}

	/**
	 * Defines the observer that is notified when the application is ready to terminate.
	 */
	public interface OnTerminated {
		/** This method is called on the main thread. */
		@MainThread
		void onTerminated();
	}

	/**
	 * @return the default font
	 */
	public Typeface getDefaultFont() {
		return getFont(FontFace.REGULAR);
	}

	public Typeface getLightFont() {
		return getFont(FontFace.LIGHT);
	}

	public Typeface getMediumFont() {
		return getFont(FontFace.MEDIUM);
	}

	public Typeface getFont(FontFace fontFace) {
		// Any face other than LIGHT or MEDIUM falls back to plain sans-serif.
		switch (fontFace) {
			case LIGHT:
				return Typeface.create("sans-serif-light", Typeface.NORMAL);
			case MEDIUM:
				return Typeface.create("sans-serif-medium", Typeface.NORMAL);
			default:
				return Typeface.create("sans-serif", Typeface.NORMAL);
		}
	}

	@MainThread
	public abstract void checkAccounts();

}
