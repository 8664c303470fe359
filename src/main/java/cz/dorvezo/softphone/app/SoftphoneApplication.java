/*
 * Serves as the app's Application object: it receives the library's callbacks for calls, messages,
 * voicemail, registration, push tests, certificate failures, contact changes and preference
 * changes, and turns them into notifications, activities, toasts and call-log entries. Most of the
 * notification work goes through one NotificationHandler that onCreate creates, and several posts
 * go to the main handler. The static API object is chosen once from the Android version and
 * decides whether the app's own call screen and call notifications are shown. The account status
 * notification is rebuilt from the registration state whenever the library loads, the app starts,
 * the network changes or a registration state changes. On newer Android versions the exit service
 * is started only once an activity resumes while the process is in the foreground.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.ActivityLifecycleListeners;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.call.RateAppActivity;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.contact.ContactInsertUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.DoNotDisturbChangedReceiver;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.util.AndroidUrlCommandProcessor;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.DateTimeUtils;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Map;

public abstract class SoftphoneApplication extends cz.dorvezo.app.Application
        implements Application.OnTerminated, Listeners.OnCallStateChanged, Listeners.OnCertificateVerification, Listeners.OnNewCall,
        Listeners.OnNewMessage, Listeners.OnPushTestArrived, Listeners.OnPushTestScheduled, Listeners.OnRegistrationStateChanged,
        Listeners.OnVoicemail, Listeners.OnEventsChanged, Listeners.OnContactsChanged, GuiContext.OnKeyChanged, NotificationListener {

    /**
     * Name of the shared preferences file that stores the count of new voicemail messages per account.
     */
    private final static String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";

    /**
     * Picked once when the class loads: Q and later get Api29, M up to Q get Api23, and anything
     * older gets Api21. Each subclass narrows the one above it, so the newest rules also include
     * the older checks through super calls.
     */
    private static final Api21 API =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : new Api21();

    /**
     * Resume listener that waits for a foreground moment to start the exit service; it stays
     * non-null after unregistering, and re-registering unregisters the previous one first.
     */
    private ActivityLifecycleListeners.OnActivityResumed mExitServiceStartCb;
    /**
     * Created in onCreate and used by nearly every notification method here, so none of them may
     * run before onCreate.
     */
    private NotificationHandler mNotificationHandler;
    /**
     * Package-private and assigned last in onCreate, so getUrlCommandProcessor returns null until
     * onCreate has finished.
     */
    AndroidUrlCommandProcessor mUrlCommandProcessor;
    /**
     * Set while a certificate warning dialog is open, so that repeated verification failures do
     * not stack several dialogs.
     */
    private boolean mCertificateAlertShown = false;

    public NotificationHandler getNotificationHandler() {
        return mNotificationHandler;
    }

    public AndroidUrlCommandProcessor getUrlCommandProcessor() {
        return mUrlCommandProcessor;
    }


    /**
     * Component names for alias classes specified in {@code AndroidManifest.xml}.
     */
    public static final String
            ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias",
            ALIAS_DIAL = "cz.dorvezo.softphone.DialAlias",
            ALIAS_MEDIA = "cz.dorvezo.softphone.message.MediaAlias",
            ALIAS_PROVISIONING = "cz.dorvezo.softphone.ProvisioningAlias",
            ALIAS_URL_COMMAND = "cz.dorvezo.softphone.UrlCommandAlias",
            ALIAS_PROCESS_URL = "cz.dorvezo.softphone.ProcessUrlAlias";

    @NonNull
    public static SoftphoneApplication instance() {
        // Casts the process-wide application context, which assumes the running Application is a
        // subclass of this class; otherwise the cast throws ClassCastException.
        return (SoftphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    protected void onLibraryLoaded() {
        super.onLibraryLoaded();
        // The status notification text depends on library state (preferences, termination,
        // accounts), so it is refreshed as soon as the library is available.
        updateStatusNotification();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before cancelCallNotification below, which calls into this handler.
        mNotificationHandler = new NotificationHandler();

        CallUtil.init();
        onTerminated.add(this);
        cancelCallNotification();

        // Android 8.0 and later restrict starting services while the app is in the background, so
        // on those versions the start is deferred until an activity resumes in the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(new Intent(this, ExitService.class));
        else registerExitServiceStartCallback();

        mUrlCommandProcessor = new AndroidUrlCommandProcessor();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start refreshes all registrations before the status notification is rebuilt from
        // their state.
        Instance.Registration.updateAll();
        updateStatusNotification();
        InCallOverlayManager.initialize();
        DoNotDisturbChangedReceiver.register();
    }

    @Override
    @NonNull
    public PushHandler createPushHandler() {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();

        // The result depends on the user preference and on whether Firebase has an initialized
        // app. If the preference is on but no Firebase app exists, the preference is switched off
        // for good and the dummy handler is returned, so push is not tried again on the next call.
        if (guiContext.pushNotificationsEnabled.get()) {
            // Check PN support only if user allows PN in preferences
            if (FirebaseApp.getApps(this).size() != 0) {
                LOG.info("Using FCM for push");
                return new FirebasePushHandler();
            } else {
                LOG.info("PN enabled but FCM not available, disabling PN");
                guiContext.pushNotificationsEnabled.set(false);
            }
        }
        LOG.info("Push disabled");
        return new DummyPushHandler();
    }

    @Override
    public void onNewMessage(@NonNull final MessageEvent event) {
        doNotification(event, null);
    }

    @Override
    public void doNotification(@NonNull final Event event, @Nullable final Call.State state) {
        // The notification is issued asynchronously on the main handler.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, state));
    }

    @Override
    protected void processPushAlert(@NonNull final Map<String, String> userData, @NonNull final String alert) {
        mNotificationHandler.processPushNotification(userData, alert);
    }

    @Override
    public void onPushTestScheduled(@Nullable final String accountId, @NonNull final PushTestScheduleResult result) {
        // Only Success gets the positive toast; any other result is passed into the failure string
        // as a format argument.
        if( result == PushTestScheduleResult.Success ){
            AndroidUtil.toast(true, R.string.push_test_scheduled);
        } else {
            AndroidUtil.toast(true, R.string.push_test_failed, result);
        }
    }

    @Override
    public void onPushTestArrived(@Nullable final String accountId) {
        // Shows a visible push notification as well as a toast, so both paths can be checked on
        // the device.
        mNotificationHandler.showPushNotification(getString(R.string.push_test_arrived));
        AndroidUtil.toast(true, R.string.push_test_working);
    }

    @Override
    public void onVoicemail(@Nullable final String accountId, @Nullable final Voicemail.Record vmRecord) {

        // Persist the new messages count so we can decide whether to show the notification
        int oldCount = 0, count = 0;

        // Counts are kept per account ID in a private preferences file, so that the same unchanged
        // count does not raise the notification again after a restart.
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, Context.MODE_PRIVATE);
        oldCount = preferences.getInt(accountId, 0);

        if (vmRecord != null) {
            // A null record counts as zero new messages. For example, with 2 stored and a null
            // record, the count differs and a notification follows for a known account; with 0
            // stored it returns early.
            count = vmRecord.newMessages;
        }

        // If old count is same as current it means that the notification was already shown
        if (oldCount == count) return;
        // The equal-count check runs before these checks, so a null or unknown account can still
        // return early there; past this point the count is saved only after the notification has
        // been shown.
        if (accountId == null) return;
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) return;

        mNotificationHandler.showVoicemailNotification(account, vmRecord);

        SharedPreferences.Editor editor = preferences.edit();
        // Worked case: the stored count is 2 and the record reports 3, so the notification is
        // shown and 3 is saved; a later callback with 3 returns at the equality check.
        editor.putInt(accountId, count);
        editor.apply();
    }

    /**
     * Cancel a message notification.
     */
    public void cancelMessageNotification(int notificationId) {
        mNotificationHandler.cancelNotification(notificationId);
    }

    public String getMessageChannel(){
        return mNotificationHandler.getChannelMessageId();
    }

    /**
     * Cancel all message notifications.
     */
    public void cancelMessageNotification() {
        // Both the regular and the auto-hiding message notification IDs are cleared.
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE);
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE_AUTOHIDE);
    }

    /**
     * Cancel call notification.
     */
    public void cancelCallNotification() {
        mNotificationHandler.cancelNotification(NotificationHandler.ID_CALL_IN_PROGRESS);
    }

    public void cancelMissedCallNotification(){
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL);
    }

    public void cancelRunningNotifications(){
        mNotificationHandler.cancelRunningNotifications();
    }

    @Override
    public void onEventsChanged(@NonNull final ChangedEvents events, @NonNull final ChangedStreams streams) {
        // Every history change re-checks for unread messages, which can remove the message
        // notifications once none is left unread.
        updateUnreadNotification();
    }

    /**
     * Walks every event stream, looking for message events matching the direction mask that are
     * newer than the stream's last-seen time. The message notifications are cancelled only when no
     * stream has any such event; the first stream with one ends the search and leaves the
     * notifications alone.
     */
    private void updateUnreadNotification() {
        final EventQuery query = new EventQuery();
        query.directionMask = 1;
        query.eventType = MessageEvent.class;
        EventPaging paging = new EventPaging();
        paging.limit = 1;
        final StreamQuery allStreamQuery = new StreamQuery();

        final EventStream[] allStreams = Instance.Events.fetch(allStreamQuery).streams;
        for (EventStream stream : allStreams) {
            query.streamKey = stream.key;
            //we fetch unread events only
            query.newerThan = Timestamp.fromMicroseconds(stream.getLastSeenTimestamp().toMicroseconds() + 1);
            final Event[] eventList = Instance.Events.fetch(query).events;
            if (eventList.length > 0) {
                //we have some unread, no need to fetch another
                return;
            }
        }

        instance().cancelMessageNotification();
    }

    public void cancelAllNotifications() {
        mNotificationHandler.cancelAllNotifications();
    }

    /**
     * Handler for {@link Listeners.OnNewCall} event.
     * Automatically shows the incoming call activity.
     * <p>
     * If building a different UI, you should override this method.
     *
     * @param event the call event.
     */
    @Override
    public void onNewCall(@NonNull final CallEvent event) {
        // The event's notifyUser transient, converted with true as the fallback, decides whether
        // any call UI is started; the version-specific API object then decides which UI.
        if (Types.toBool(event.transients.get("notifyUser"), true)) {
            API.onNewCall(this, event);
        }
    }

    @Override
    public void onRegistrationStateChanged(@Nullable final String accountId, @NonNull final RegistrationState state) {
        updateStatusNotification();
    }

    @Override
    public void onNetworkChangeDetected(@NonNull final Network network) {
        super.onNetworkChangeDetected(network);
        updateStatusNotification();
    }

    /**
     * Shows an account status notification.
     */
    public void showAccountStatusNotification(final String accountId, final RegistrationState state) {
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) return;

        String accountTitle = "";

        // For RegistrationState.None the title stays empty, so the content is only the state label
        // and not the formatted title plus state.
        if (state != RegistrationState.None) accountTitle = account.getString("title");

        String stateString = Utils.getRegistrationStateLabel(account, state);

        String content = (!TextUtils.isEmpty(accountTitle)) ?
                AndroidUtil.getString(R.string.status_format, accountTitle, stateString) :
                stateString;

        final int icon = Utils.getRegistrationStateIcon(state);

        // Unlike updateStatusNotification, which always passes false, this passes whether any
        // account satisfies isAnyAccountIcmStandard as the final flag.
        final Notification notification = NotificationHandler.createStatusNotification(this, content, icon, -1, AccountUtil.isAnyAccountIcmStandard());
        // The notification is built on the calling thread but handed to the library on the main
        // handler.
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    public void onCallStateChanged(@NonNull final CallEvent event, @NonNull final Call.State state) {
        // The API object may skip the notification when the system call UI handles the call.
        API.doNotification(mNotificationHandler, event, state);

        switch (state) {
            // These four end states count as a finished call: each can trigger the rate-app prompt
            // and, if enabled, a native call-log entry; other states only update the notification.
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
                startRateAppFlow();
                if (SoftphoneGuiContext.instance().writeToNativeHistory.get()) {
                    writeToNativeHistory(event);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes each gate in order: the feature is enabled, lastRateAppQuery is neither -1 nor -2,
     * totalCallCount has reached rateAfterCallCount (4 calls against a threshold of 5 stops here),
     * and the last query was not on the current calendar day. Only then is RateAppActivity started
     * as a new task.
     */
    public void startRateAppFlow() {
        if (!SoftphoneGuiContext.instance().rateAppEnabled.get())
            return;

        if (SoftphoneGuiContext.instance().lastRateAppQuery.get() == -1L)
            return;

        if (SoftphoneGuiContext.instance().lastRateAppQuery.get() == -2L)
            return;

        // show rate app only after _ calls
        if (SoftphoneGuiContext.instance().totalCallCount.get() < SoftphoneGuiContext.instance().rateAfterCallCount.get())
            return;

        // one time a day
        final Calendar cal = Calendar.getInstance();
        // lastRateAppQuery is read as epoch milliseconds for the same-day comparison.
        cal.setTimeInMillis(SoftphoneGuiContext.instance().lastRateAppQuery.get());
        if (DateTimeUtils.isSameDay(cal.getTime(), DateTimeUtils.getCurrentTime()))
            return;

        Intent intent = new Intent(this, RateAppActivity.class);
        // The application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showCallOnHoldNotification() {
        AndroidUtil.handler.post(() -> mNotificationHandler.showCallOnHoldNotification());
    }

    @Override
    @CallSuper
    public void onTerminated() {
        // Marked CallSuper: overrides must call this so running notifications are removed at
        // termination.
        mNotificationHandler.cancelRunningNotifications();
    }

    @Override
    public void checkAccounts() {
        updateStatusNotification();
    }

    @Override
    public void onCertificateVerificationFailed(@NonNull final String resource, @NonNull final X509Certificate[] chain, @NonNull final String pin) {
        final Context context = AndroidUtil.getContext();
        // The dialog needs an Activity context; when the current context is not one, or a dialog
        // is already open, the failure is ignored with no prompt.
        if (mCertificateAlertShown || !(context instanceof Activity)) return;

        // Set before the dialog is built; each closing path (the two buttons and the dismiss
        // listener) clears it again.
        mCertificateAlertShown = true;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.certificate_invalid_title)
                .setMessage(AndroidUtil.getString(R.string.certificate_invalid, resource))
                .setNegativeButton(R.string.certificate_invalid_abort, (d, w) -> mCertificateAlertShown = false)
                .setPositiveButton(R.string.certificate_invalid_trust, (d, w) -> {
                    // Trusting stores a pinned exception for this resource, so the same failure
                    // should not prompt again.
                    Instance.Network.Certificates.addException(resource, pin);
                    mCertificateAlertShown = false;
                })
                // Back or a tap outside closes it without a button, and clears the flag too.
                .setOnDismissListener(d -> mCertificateAlertShown = false)
                .create();

        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change may reset the locale, so the stored app locale is applied again.
        LocaleUtil.apply(LocaleUtil.get());
        // Validators are reloaded only once preferences exist, the same condition isProvisioned
        // checks first.
        if (Instance.preferences != null) {
            Instance.Registration.loadValidatorsForAllAccounts();
        }
    }

    @NonNull
    public static Uri getContentUri(@NonNull final File file) {
        // The authority is the application ID plus ".files"; FileProvider throws
        // IllegalArgumentException unless a provider with that exact authority is declared and the
        // file lies under one of its configured paths.
        return FileProvider.getUriForFile(AndroidUtil.getContext(), AndroidUtil.getApplicationId() + ".files", file);
    }

    /**
     * Handles changes in preferences. The following non-library keys are handled by this method:
     * <ul>
     * <li>{@link SoftphoneGuiContext#usePersistentNotification}</li>
     * <li>{@link SoftphoneGuiContext#incomingCallsMode}</li>
     * <li>{@link SoftphoneGuiContext#missedCount}</li>
     * <li>{@link SoftphoneGuiContext#catchNewNativeOutgoingCall}</li>
     * <li>{@link SoftphoneGuiContext#catchNewNativeOutgoingCallAction}</li>
     * <li>{@link SoftphoneGuiContext#callIntegrationMode}</li>
     * <li>{@link SoftphoneGuiContext#notificationTone}</li>
     * <li>{@link SoftphoneGuiContext#rebootStart}</li>
     * </ul>
     *
     * @param key the GUI key that has changed.
     */
    @Override
    public void onKeyChanged(@NonNull final Preferences.Key<?> key) {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        if (key.equals(guiContext.usePersistentNotification) || key.equals(guiContext.incomingCallsMode)) {
            String defaultAccountId = Instance.Registration.getDefaultAccountId();
            if (defaultAccountId != null) {
                // The default account's current state is re-sent through
                // onRegistrationStateChanged, which only rebuilds the status notification.
                onRegistrationStateChanged(defaultAccountId, Instance.Registration.getRegistrationState(defaultAccountId));
            }
        } else if (key.equals(guiContext.missedCount)) {
            // The missed-call notification is rebuilt on the main handler from the new missed
            // count.
            AndroidUtil.handler.post(() -> mNotificationHandler.showMissedCallNotification(this));
        } else if( key.equals(guiContext.catchNewNativeOutgoingCall) || key.equals(guiContext.catchNewNativeOutgoingCallAction) ) {
            SoftphoneGuiContext.instance().ensureOutgoingCallHandlingInValidState(true);
        } else if ( key.equals(guiContext.callIntegrationMode) ){
            SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
        } else if (key.equals(guiContext.notificationTone) ) {
            updateNotificationChannel();
        } else if( key.equals(guiContext.rebootStart) ){
            // The rebootStart value is mirrored into a separate private preferences file under the
            // key rebootStart, so it can be read there without the GUI context.
            SharedPreferences.Editor edit = getSharedPreferences("BOOT_RECEIVER_PREFERENCES", MODE_PRIVATE).edit();
            edit.putBoolean("rebootStart", guiContext.rebootStart.get());
            edit.apply();
        }
    }

    /**
     * Syncs the Google contacts client settings and registers for the handled preference keys.
     */
    @Override
    protected void onContextCreated() {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();

        // The client ID and redirect URL come from app resources and are written into the GUI
        // context only when they differ from the stored values.
        String clientIdentifier = getString(R.string.google_contacts_client_id);
        String redirectUrl = getString(R.string.google_contacts_redirect_url);

        if (!clientIdentifier.equals(guiContext.googleClientId.get()))
            guiContext.googleClientId.set(clientIdentifier);
        if (!redirectUrl.equals(guiContext.googleRedirectUrl.get()))
            guiContext.googleRedirectUrl.set(redirectUrl);

        // Only keys registered here reach onKeyChanged; a new branch added there also needs its
        // key added to this list.
        guiContext.register(this, guiContext.usePersistentNotification,
                guiContext.incomingCallsMode, guiContext.missedCount,
                guiContext.notificationTone, guiContext.catchNewNativeOutgoingCall,
                guiContext.callIntegrationMode, guiContext.catchNewNativeOutgoingCallAction, guiContext.rebootStart);

        // Builds the notification attributes and channel once the GUI context exists, since the
        // notification tone comes from it.
        updateNotificationChannel();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Api21 {

        /**
         * Handler for {@link Listeners.OnNewCall} event.
         * Automatically shows the incoming call activity.
         * <p>
         * If building a different UI, you should override this method.
         *
         * @param context the application{@link Context}
         * @param event   the incoming {@link CallEvent}.
         */
        public void onNewCall(@NonNull final Context context, @NonNull final CallEvent event) {
            // The base behaviour, used before M and as the fallback for newer versions, always
            // opens the call activity.
            CallActivity.startCallActivity(context, event);
        }

        public void doNotification(@NonNull final NotificationHandler notificationHandler, @NonNull final CallEvent event, @NonNull final Call.State state){
            notificationHandler.doNotification(event, state);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23 extends Api21 {

        private boolean isSystemDialerIntegrationEnabled(){
            // Integration counts as active only when the mode preference is "managed" and the
            // system-managed call integration is enabled; both must hold.
            return "managed".equals(SoftphoneGuiContext.instance().callIntegrationMode.get()) && AndroidUtil.isSystemManagedCallIntegrationEnabled();
        }

        /**
         * Handler for {@link Listeners.OnNewCall} event. Automatically shows the incoming call activity.
         * @param context the application{@link Context}
         * @param event the incoming {@link CallEvent}.
         */
        @Override
        public void onNewCall(@NonNull final Context context, @NonNull final CallEvent event) {

            if( isSystemDialerIntegrationEnabled() ) {
                // Handled by the system call UI
                LOG.debug("Not showing app call UI, system call UI should appear automatically.");
                return;
            }

            super.onNewCall(context, event);
        }

        @Override
        public void doNotification(@NonNull final NotificationHandler notificationHandler, @NonNull final CallEvent event, @NonNull final Call.State state) {

            if( isSystemDialerIntegrationEnabled() ) {
                // Handled by the system call UI
                LOG.debug("Not showing call Notification, system call Notification should appear automatically.");
                return;
            }

            // Without system integration the notification goes straight to the handler, with the
            // same event and state.
            super.doNotification(notificationHandler, event, state);
        }

    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static class Api29 extends Api23 {
        @Override
        public void onNewCall(@NonNull final Context context, @NonNull final CallEvent event) {

            // If not configured, do the default.
            if (!SoftphoneGuiContext.instance().incomingCallAsNotification.get() || !Utils.isAppInBackground() || event.getDirection() != 1 || Call.State.Established == Instance.Calls.getState(event)) {
                super.onNewCall(context, event);
            }
        }
    }

    /**
     * Write the event for call to the native dial history
     *
     * @param event the call event to write
     */
    @SuppressLint("MissingPermission")
    public void writeToNativeHistory(@NonNull final CallEvent event) {
        // Writing is skipped under call integration, and without the WRITE_CALL_LOG permission,
        // since the insert would otherwise fail.
        if (AndroidUtil.isCallIntegrationEnabled()) {
            //In case integrated call system is setup, logic should be handled by it
            return;
        }

        if (!AndroidUtil.checkPermission(Manifest.permission.WRITE_CALL_LOG))
            return; // No point in writing if we have no permission

        final ContentValues values = new ContentValues();
        values.put(CallLog.Calls.CACHED_NAME, event.getRemoteUser().getDisplayName());
        values.put(CallLog.Calls.DATE, event.getTimestamp().toMilliseconds());
        values.put(CallLog.Calls.DURATION, event.getDuration());
        // NEW is written as 0, so the entry is added as already seen.
        values.put(CallLog.Calls.NEW, 0);
        values.put(CallLog.Calls.NUMBER, event.getRemoteUser().getTransportUri());

        // Direction 1 maps to missed when the result is 2 and to incoming for any other result;
        // direction 2 maps to outgoing. Any other direction leaves TYPE unset.
        switch (event.getDirection()) {
            case 1:
                switch (event.getResult()) {
                    case 2:
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                        break;
                    default:
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                        break;
                }
                break;
            case 2:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                break;
        }
        // The insert goes through the application's content resolver into the platform call log.
        AndroidUtil.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    public boolean isProvisioned() {
        return Instance.preferences != null && ! Instance.State.isTerminating();
    }

    /**
     * Chooses the text: no preferences gives "ready", termination gives "exiting", no accounts
     * gives "no account", and with accounts, either none enabled or incoming calls disallowed
     * gives "ready". Otherwise the default account's status notification is shown. Example: two
     * accounts, none enabled, gives "ready".
     */
    public void updateStatusNotification() {
        final String content;
        @DrawableRes
        final int icon = R.drawable.account_status_none;

        if (Instance.preferences == null) {
            content = AndroidUtil.getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            content = AndroidUtil.getString(R.string.exiting);
        } else {
            final int accounts = Instance.Registration.getAccountCount();
            final int[] activeAccounts = Instance.Registration.getEnabledAccountIndexes();

            if (accounts == 0) {
                content = AndroidUtil.getString(R.string.registration_state_no_account);
            } else if (!Util.isIncomingCallsAllowed() && activeAccounts.length > 0 || activeAccounts.length == 0) {
                content = AndroidUtil.getString(R.string.app_ready);
            } else {
                final String accountId = Instance.Registration.getDefaultAccountId();
                if (accountId == null){
                    // With enabled accounts but no default ID, the method logs and returns,
                    // leaving the previous notification in place.
                    LOG.fail("No default account?");
                    return;
                }
                // This branch returns through showAccountStatusNotification and does not post the
                // generic notification below.
                showAccountStatusNotification(accountId, Instance.Registration.getRegistrationState(Instance.Registration.getAccountIndex(accountId)));
                return;
            }
        }
        final Notification notification =  NotificationHandler.createStatusNotification(this, content, icon, -1, false);
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    public void migrateQuickDial(){
        QuickDialUtil.migrate();
    }

    @Override
    protected void dialGsm(String number) {
        // The ignore flag is set before dialing, so the receiver skips the call that super.dialGsm
        // starts.
        OutgoingCallReceiver.ignoreNextCall(); // Keep the outgoing call receiver from catching this call
        super.dialGsm(number);
    }

    public boolean isTestBuild() {
        return false;
    }

    /**
     * Whether the app offers test provisioning.
     */
    public boolean isTestProvisioning() { return false; }

    /**
     * @return Test provisioning code specific for the project
     */
    public String getProvisioningCode() {
        return "";
    }

    @Override
    protected String getContactRingtone(CallEvent event) {

        // Returns null when there is no remote user, no contact ID, or an empty ID; otherwise the
        // ringtone comes from the stored contact.
        ContactId cardId = null;
        RemoteUser remoteUser = event.getRemoteUser();
        if( remoteUser != null ){
            cardId = remoteUser.getContactId();
            if( cardId == null || TextUtils.isEmpty(cardId.id) )
                return null;
        } else {
            return null;
        }

        return new Contact(Instance.Contacts.get(cardId)).getRingtone();
    }

    private void registerExitServiceStartCallback(){
        // Clears any earlier listener first, so repeated calls do not register duplicates.
        unregisterExitServiceStartCallback();
        mExitServiceStartCb = new ActivityLifecycleListeners.OnActivityResumed() {
            // Debounces resumes: while an attempt is pending, further resumes, such as rotations,
            // add no more posts.
            boolean tryingToStart;
            @Override
            public void onActivityResumed(android.app.Activity activity) {
                //Be aware, this may run even for every rotation change etc. Avoid any heavy logic.
                if(tryingToStart)
                    return;
                // Try to start the service after a short delay
                AndroidUtil.handler.postDelayed(() -> {
                    // After 100 ms, if the process is in the foreground the service is started and
                    // the listener removes itself; otherwise the flag is cleared and the next
                    // resume tries again.
                    if(maybeStartExitService())
                        unregisterExitServiceStartCallback();
                    tryingToStart = false;
                }, 100);
                tryingToStart = true;
            }
        };
        ActivityLifecycleListeners.getInstance().register(mExitServiceStartCb);
    }

    final boolean maybeStartExitService(){
        // getMyMemoryState fills this object with the calling process's state; only
        // IMPORTANCE_FOREGROUND counts as safe to start the service.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        if( info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ){
            startService(new Intent(this, ExitService.class));
            return true;
        }
        return false;
    }

    final void unregisterExitServiceStartCallback(){
        if(mExitServiceStartCb != null)
            ActivityLifecycleListeners.getInstance().unregister(mExitServiceStartCb);
    }

    /**
     * Resets and reprovisions the application. Does nothing by default.
     * @param resetUri the reset URI.
     */
    public void resetAndReprovisionApp(@NonNull Uri resetUri) {}

    @Override
    public void updateNotificationChannel() {
        // Attributes are refreshed on every version; channels exist only from Android O, so the
        // channel update is limited to those versions.
        mNotificationHandler.updateNotificationAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationHandler.updateNotificationChannel();
    }

    /**
     * Automatically updates contacts from address book.
     */
    @Override
    public void onContactsChanged(@NonNull final ContactSource source) {
        // Only address-book changes start a contact sync; changes from other sources are ignored
        // here.
        if (ContactSource.ADDRESS_BOOK.equals(source)) {
            ContactInsertUtil.maybeStartContactSync();
        }
    }

    @Override
    public boolean isZrtpEnabled() {
        return true;
    }
}
