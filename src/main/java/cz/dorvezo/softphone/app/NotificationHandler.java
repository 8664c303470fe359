/*
 * Posts, replaces and cancels the app's Android status-bar notifications for call states, missed
 * calls, chat messages, voicemail, push alerts and info notices. The constructor clears leftover
 * notifications and, on API 26+, rebuilds the fixed set of channels. updateNotificationAttributes
 * derives the message channel id and custom tone from the current text tone, and
 * updateNotificationChannel then recreates that channel. Every message notification reads those
 * two fields. Most entry points work out a title, text, avatar, actions and channel, then pass
 * them to the twenty-argument showNotification, which builds a NotificationCompat notification and
 * posts it under a fixed id, so a repost replaces the earlier one. Action buttons are
 * PendingIntents that broadcast to NotificationBroadcastReceiver with an action string and eventId
 * or streamKey extras.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.crashlytics.android.Crashlytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationHandler {
    /**
     * Caps how many missed calls are fetched. It is also the threshold above which the missed-call
     * notification drops its per-call lines and shows only the count.
     */
    public static final int MAX_NOTIFICATION_LINES = 5;
    /**
     * Group key shared by the per-conversation message notifications and their summary on API 24+,
     * so the system bundles them together.
     */
    public static final String MESSAGE_GROUP_NAME = AndroidUtil.getApplicationId() + "_MESSAGE_GROUP";
    /**
     * Sentinel for the number parameter of showNotification: when it is passed, setNumber is
     * skipped. Its value, -1, also equals Notification.DEFAULT_ALL when passed as defaults.
     */
    public static final int NO_COUNT = -1;

    /**
     * Ids passed to NotificationManager.notify. Posting again with the same id replaces the
     * visible notification, and cancel(id) removes it.
     */
    public static final int ID_MESSAGE = 100;
    /**
     * Used when a message arrives for the conversation already open on screen.
     * doNotification(MessageEvent) cancels this id 1.5 s after posting it.
     */
    public static final int ID_MESSAGE_AUTOHIDE = 101;
    public static final int ID_PUSH = 500;
    public static final int ID_INFO = 600;
    @SuppressWarnings("WeakerAccess")
    public static final int ID_MISSED_CALL = 200;
    @SuppressWarnings("WeakerAccess")
    public static final int ID_CALL_IN_PROGRESS = 300;
    @SuppressWarnings("WeakerAccess")
    public static final int ID_CALL_PUT_ON_HOLD = 301;
    @SuppressWarnings("WeakerAccess") public static final int ID_CALL_INCOMING = 302;
    @SuppressWarnings("WeakerAccess") public static final int ID_CALL_INCOMING_ANSWERED_ELSEWHERE = 303;
    @SuppressWarnings("WeakerAccess") public static final int ID_VOICEMAIL = 400;

    private static final Log LOG = new Log(NotificationHandler.class);
    /**
     * Resource URI of a bundled empty.wav in this package. Passing it as the sound to
     * showNotification clears the default-sound bit, which keeps the on-hold notice quiet.
     */
    private static final Uri DUMMY_SOUND = Uri.parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav",
            AndroidUtil.getContext().getPackageName()));

    private static final String CHANNEL_CALL = "call";
    private static final String CHANNEL_CALL_INCOMING = "call_incoming";

    @NonNull
    private final NotificationManager mManager;

    /**
     * Channel for message notifications. It starts as "message". updateNotificationAttributes
     * changes it to "message_silent", or on API 26+ to "message_" plus the tone's last path
     * segment.
     */
    private String mChannelMessageId = CHANNEL_MESSAGE;
    private static final String CHANNEL_MESSAGE = "message";
    private static final String CHANNEL_MESSAGE_SILENT = "message_silent";
    private static final String CHANNEL_MISSED_CALL = "missed_call";
    private static final String CHANNEL_PUSH = "push";
    private static final String CHANNEL_VOICEMAIL = "voicemail";
    private static final String CHANNEL_INFO = "info";
    /**
     * Custom text-tone URI, or null for the default or silent tone. It is read when the message
     * channel is created and passed as the sound of message notifications.
     */
    private Uri mSoundUri;

    public String getChannelMessageId() {
        return mChannelMessageId;
    }

    public NotificationHandler() {

        // The manager is looked up once here; every post and cancel in this class goes through it.
        mManager =
                ((NotificationManager) AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE));

        // Remove all notifications left over from a previous run
        mManager.cancelAll();

        // Notification channels exist only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            reviewNotificationChannels();
        }
    }

    /**
     * Creates or refreshes one channel. withSound false makes the channel silent through
     * setSound(null, null). withSound true with a null mSoundUri leaves the platform default
     * sound. Once a channel exists, the app cannot change its sound or vibration, so a new tone
     * needs a new channel id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName,
                                           int importance,
                                           boolean enableLights,
                                           boolean enableVibration,
                                           boolean showBadge,
                                           boolean withSound) {
        NotificationChannel target = new NotificationChannel(channelId, channelName, importance);
        target.enableLights(enableLights);
        target.enableVibration(enableVibration);

        if (!withSound) {
            target.setSound(null, null);
        } else {
            //withSound is true so we need to check if mSoundUri is null
            if (mSoundUri != null) {
                // Sonification content and notification usage route the custom tone through the
                // notification volume stream.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                target.setSound(mSoundUri, audioAttributes);
            }
        }
        target.setShowBadge(showBadge);
        mManager.createNotificationChannel(target);
    }

    /**
     * Deletes every registered channel whose id is not in this list of ids still in use, sparing
     * only "miscellaneous". The list holds mChannelMessageId but not "message" or "message_silent"
     * as such. While a custom tone is active, "message" is therefore deleted, as are previous tone
     * channels and any channel named after a stream key.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void deleteNotificationChannels() {
        List<String> channelIds = Arrays.asList(
            Instance.Notifications.CHANNEL_ID,
            mChannelMessageId,
            CHANNEL_MISSED_CALL,
            CHANNEL_CALL,
            CHANNEL_CALL_INCOMING,
            CHANNEL_VOICEMAIL,
            CHANNEL_PUSH,
            CHANNEL_INFO
        );

        List<NotificationChannel> channels = mManager.getNotificationChannels();
        for (NotificationChannel channel : channels) {
            String id = channel.getId();
            // The id "miscellaneous" is never deleted, whether or not it appears in the list
            // above.
            if (!"miscellaneous".equals(id) && !channelIds.contains(id)) {
                mManager.deleteNotificationChannel(id);
            }
        }
    }

    /**
     * Clears stale channels first, then registers the seven fixed channels. When called from the
     * constructor mSoundUri is still null, so the "message" channel is created with the platform
     * default sound even though withSound is true.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void reviewNotificationChannels() {
        deleteNotificationChannels();

        createNotificationChannel(CHANNEL_MESSAGE,
                AndroidUtil.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT,
                true,
                true,
                true,
                true);

        // The ongoing-call channel has no lights, vibration, badge or sound.
        createNotificationChannel(CHANNEL_CALL,
                AndroidUtil.getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_DEFAULT,
                false,
                false,
                false,
                false);

        // Missed calls get their own channel with sound and vibration, under the same visible name
        // as the call channel.
        createNotificationChannel(CHANNEL_MISSED_CALL,
                AndroidUtil.getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_DEFAULT,
                true,
                true,
                false,
                true);

        // High importance lets incoming-call notifications appear as heads-up and carry a
        // full-screen intent, still without sound or vibration from the channel.
        createNotificationChannel(CHANNEL_CALL_INCOMING,
                AndroidUtil.getString(R.string.channel_calls_incoming),
                NotificationManager.IMPORTANCE_HIGH,
                false,
                false,
                false,
                false);

        createNotificationChannel(CHANNEL_PUSH,
                AndroidUtil.getString(R.string.channel_push),
                NotificationManager.IMPORTANCE_DEFAULT,
                true,
                true,
                true,
                true);

        createNotificationChannel(CHANNEL_VOICEMAIL,
                AndroidUtil.getString(R.string.channel_voicemails),
                NotificationManager.IMPORTANCE_DEFAULT,
                true,
                true,
                true,
                true);

        createNotificationChannel(CHANNEL_INFO,
                AndroidUtil.getString(R.string.channel_info),
                NotificationManager.IMPORTANCE_DEFAULT,
                true,
                true,
                true,
                true);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface Defaults {}

    /**
     * Dispatches on the event's runtime type. previousState becomes the call state for the
     * CallEvent overload. Events that are neither calls nor messages post nothing.
     */
    public void doNotification(@NonNull Event e, @Nullable Call.State previousState) {
        if (e instanceof CallEvent) {
            // no matter incoming or outgoing call, same logic
            doNotification((CallEvent) e, previousState);
        } else if (e instanceof MessageEvent) {
            doNotification((MessageEvent) e);
        }
    }

    /**
     * Decides how a new message is announced. Messages marked read elsewhere are dropped. If the
     * same conversation is open and active, a short-lived autohide notification is posted.
     * Otherwise the count, DnD and mute checks run in the two-argument overload.
     */
    public void doNotification(@NonNull MessageEvent e) {
        // Messages already read on another device are not notified
        boolean readElsewhere =
            Types.toBool(e.transients.get("readElsewhere"), false);
        if (readElsewhere) {
            return;
        }

        // Counts the unread messages and conversations that drive the title, the text and the
        // summary badge further on.
        UnreadMessagesInfo unreadMessages = MessageUtil.getUnreadMessagesCount(e.getStreamKey());

        MessageDetailActivity detailActivity = Activity.getLast(MessageDetailActivity.class);
        // The autohide path calls the three-argument overload directly, so it skips the empty-list
        // and DnD checks that the normal path applies.
        if (detailActivity != null && detailActivity.getState() == Instance.State.Active) {

            if (detailActivity.getEventStream() != null
                    && detailActivity.getEventStream().key.equals(e.getStream().key)) {
                // Pass different ID to send notification with autohide
                doNotification(e, unreadMessages, ID_MESSAGE_AUTOHIDE);
                // Hide the notification after 1.5 secs
                AndroidUtil.handler.postDelayed(
                        () -> mManager.cancel(ID_MESSAGE_AUTOHIDE),
                        1500L//ms
                );
                return;
            }
        }

        doNotification(e, unreadMessages);
    }

    /**
     * Maps a call state onto the call notifications. Terminal states cancel all three call ids and
     * return early. Only Trying, Established and IncomingRinging set isNotification, so any other
     * state posts nothing. Each handled state overwrites the defaults below with its own id,
     * priority, channel, ongoing flag and action buttons.
     */
    public void doNotification(@NonNull CallEvent event, @NonNull Call.State evtState) {
        Context ctx = AndroidUtil.getContext();

        String notificationTitle = ctx.getString(R.string.app_name);
        int smallIcon = R.drawable.ic_notification_call;
        AndroidUtil.getBitmap(R.drawable.icon_notification);

        StreamParty remote = event.getRemoteUser().toStreamParty();
        String serviceUri = remote.getCurrentTransportUri();
        // The transport URI is the fallback avatar name. Only the ringing case replaces it with
        // the contact's display name.
        String displayName = serviceUri;

        Bundle callIntentExtras = new Bundle();
        String diversion = event.getAttribute(CallUtil.DIVERSION_URI);
        String ticker = "";
        int notificationId = ID_CALL_IN_PROGRESS;
        boolean ongoing = false;
        boolean isNotification = false;
        // These defaults describe a plain, dismissible in-progress notification. Each handled
        // state overwrites them.
        int priority = Notification.PRIORITY_DEFAULT;
        String category = null;
        String channel = CHANNEL_CALL;
        PendingIntent fullscreenIntent = null;
        ArrayList<NotificationCompat.Action> actions = null;

        switch (evtState) {

            case IncomingMissed:
                // The missed-call summary is refreshed before the shared cleanup below removes the
                // ringing notification.
                showMissedCallNotification(ctx);
                // fall through: the call is over
            case IncomingAnsweredElsewhere:
            case IncomingRejected:
            case Terminated:
            case Error:
            case Busy:
            case Unauthorized:
            case IncomingForwarded:
                // Cancelling all three call ids leaves no stale call notification whichever one
                // was showing.
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                // An answered-elsewhere call posts its own notice, subject to the account setting.
                // Every other ending lets tryNotifyOtherCall restore a notification for a call
                // still running.
                switch (evtState) {
                    case IncomingAnsweredElsewhere:
                        showCallAnsweredElseWhereNotification(event);
                        break;
                    default:
                        tryNotifyOtherCall();
                        break;
                }
                return;

            case Trying:
                ticker = ctx.getString(R.string.notification_call_outgoing);

                // A diversion URI takes precedence over the account title as the ticker suffix.
                // Both are joined with the notification_bullet string.
                if (!TextUtils.isEmpty(diversion)) {
                    ticker =
                            AndroidUtil.getString(R.string.notification_bullet, ticker, diversion);
                } else if (Utils.showAccountTitle()) {
                    ticker = AndroidUtil.getString(R.string.notification_bullet, ticker, event.getAccountName());
                }
                notificationTitle = getCallNotificationTitle(event);
                priority = Notification.PRIORITY_DEFAULT;
                notificationId = ID_CALL_IN_PROGRESS;
                // An outgoing call stays swipeable; the established case below makes the
                // notification ongoing.
                ongoing = false;
                isNotification = true;
                category = null;
                channel = CHANNEL_CALL;

                // Hang up action for the outgoing call
                actions = new ArrayList<>();
                // Hang-up is the only action while dialling. Its label switches to hang up all
                // when more than one conference exists.
                actions.add(createHangupAction(ctx, event.getEventId()));

                break;

            case Established:
                ticker = ctx.getString(R.string.notification_call_progress);

                if (!TextUtils.isEmpty(diversion)) {
                    ticker =
                            AndroidUtil.getString(R.string.notification_bullet, ticker, diversion);
                } else if (Utils.showAccountTitle()) {
                    ticker = AndroidUtil.getString(R.string.notification_bullet, ticker, event.getAccountName());
                }

                notificationTitle = getCallNotificationTitle(event);
                priority = Notification.PRIORITY_DEFAULT;
                notificationId = ID_CALL_IN_PROGRESS;
                ongoing = true;
                isNotification = true;
                category = null;
                channel = CHANNEL_CALL;

                actions = new ArrayList<>();
                actions.add(createHangupAction(ctx, event.getEventId()));

                // The incoming-call notification uses a different id (302) from the in-progress
                // one (300), so it must be cancelled explicitly once the call is answered.
                cancelNotification(ID_CALL_INCOMING);

                break;

            case IncomingRinging:
                // Chooses the video or voice wording of the ticker.
                boolean videoEnabled = Instance.Calls.offersIncomingVideo(event);

                ticker = AndroidUtil.getString(videoEnabled
                        ? R.string.notification_call_incoming_video
                        : R.string.notification_call_incoming);

                if (!TextUtils.isEmpty(diversion)) {
                    ticker =
                            AndroidUtil.getString(R.string.notification_bullet, ticker, diversion);
                } else if (Utils.showAccountTitle()) {
                    ticker = AndroidUtil.getString(R.string.notification_bullet, ticker, event.getAccountName());
                }

                notificationTitle = getCallNotificationTitle(event);
                notificationId = ID_CALL_INCOMING;
                priority = Notification.PRIORITY_HIGH;
                isNotification = true;
                ongoing = true;
                channel = CHANNEL_CALL;
                category = Notification.CATEGORY_CALL;

                // Full-screen presentation needs all three: API 29 or higher (SDK_INT > P), the
                // app in the background, and the user preference enabled. If any one fails, the
                // notification stays on the plain call channel.
                boolean displayAsNotif = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                        && Utils.isAppInBackground()
                        && SoftphoneGuiContext.instance().incomingCallAsNotification.get();

                actions = new ArrayList<>();
                long eventId = event.getEventId();
                // The eventId extra travels in the content intent, so tapping the notification
                // opens CallActivity for this call.
                callIntentExtras.putLong("eventId", eventId);

                if (remote.contactId != null) {
                    AvatarDrawable.getNotificationBitmap(remote.contactId, remote.displayName,
                            remote.getCurrentTransportUri(), Units.dp(40.0f));
                    // A known contact's display name replaces the transport URI as the avatar
                    // label.
                    displayName = remote.displayName;
                }

                // A video offer gives two answer buttons plus dismiss, three in all. A voice-only
                // call gets answer plus dismiss.
                if (Instance.Calls.offersIncomingVideo(event)) {
                    actions.add(createAnswerVideoAction(ctx, eventId));
                    actions.add(createAnswerNoVideoAction(ctx, eventId));
                } else {
                    actions.add(createAnswerAction(ctx, eventId));
                }
                actions.add(createDismissAction(ctx, eventId));

                if (displayAsNotif) {
                    channel = CHANNEL_CALL_INCOMING;
                    Intent contentIntent = new Intent(ctx, CallActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("eventId", eventId);
                    contentIntent.putExtras(bundle);
                    // Request code 0 is shared. FLAG_CANCEL_CURRENT cancels any earlier
                    // full-screen PendingIntent, so a new eventId is never served through an old
                    // one.
                    fullscreenIntent = PendingIntent.getActivity(ctx, 0, contentIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                }
                break;
            default:
                break;
        }

        if (isNotification) {

            // A null contactId still yields a bitmap built from displayName and the transport URI.
            Bitmap avatar = AvatarDrawable.getNotificationBitmap(remote.contactId,
                    displayName, remote.getCurrentTransportUri(), Units.dp(40.0f));

            Intent activityIntent = new Intent(ctx, CallActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(callIntentExtras);

            // Defaults 0 and a null sound give no default sound, vibration or lights. The channel
            // decides these on API 26+.
            showNotification(activityIntent, notificationTitle, ticker, ticker, null,
                    actions, 0, null, notificationId, avatar, smallIcon, ongoing, true,
                    priority, fullscreenIntent, category, channel, NO_COUNT);
        }

    }

    /**
     * Called after a call ends to re-post a notification for a call that remains. Only the first
     * call of each conference is checked. Each ringing conference is re-notified at once. Among
     * the others, an outgoing call wins over an established one. When several conferences match,
     * the last one scanned in list order is used.
     */
    private void tryNotifyOtherCall() {
        // Notify that other call is in progress
        if (Instance.Calls.getNonTerminalCount() > 0) {
            String[] confIds = Instance.Calls.Conferences.list();
            CallEvent active = null;
            CallEvent outgoing = null;
            for (String id : confIds) {
                CallEvent[] confEvents = Instance.Calls.Conferences.getCalls(id);
                if (confEvents.length > 0) {
                    // A conference whose first call is already terminal is passed over, so the calls
                    // that remain are still re-notified.
                    Call.State state = Instance.Calls.getState(confEvents[0]);
                    if (state.isTerminal()) {
                        continue;
                    }
                    switch (state) {
                        case IncomingRinging:
                            doNotification(confEvents[0], state);
                            break;
                        case Established:
                            active = confEvents[0];
                            break;
                        case Trying:
                            outgoing = confEvents[0];
                            break;
                    }
                }
            }
            // A Trying call takes the in-progress slot ahead of an Established one.
            if (outgoing != null) {
                doNotification(outgoing, Call.State.Trying);
            } else if (active != null) {
                doNotification(active, Call.State.Established);
            }
        }
    }

    /**
     * Notifies that we have missed calls with preview info on missed calls
     */
    public void showMissedCallNotification(Context context) {
        // The missed-call counter comes from the shared GUI context. Zero cancels the
        // notification.
        int missedCount = SoftphoneGuiContext.instance().missedCount.get();

        if (missedCount > 0) {

            CallEventQuery q = new CallEventQuery();
            q.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            q.resultMask = 2;
            EventPaging paging = new EventPaging();
            // The notification lists at most MAX_NOTIFICATION_LINES calls
            paging.limit = Math.min(missedCount, MAX_NOTIFICATION_LINES);
            EventFetchResult res = Instance.Events.fetch(q, paging);

            // no missed calls so far
            if (res.events.length == 0) {
                return;
            }

            // The plural resource picks singular or plural wording from missedCount.
            String title = AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCount);
            // Below API 24 the app name is added to the title
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                title = AndroidUtil.getString(R.string.notification_bullet, title,
                        AndroidUtil.getString(R.string.app_name));
            }

            // Show name or count
            String text;
            // With several missed calls the text repeats the count. With one it shows that
            // caller's address.
            if (missedCount > 1) {
                text = AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCount);
            } else {
                text = MessageUtil.getEventAddress(res.events[0]);
            }

            // The ticker names the first fetched event even when several calls were missed.
            String ticker = context.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(res.events[0]));

            Bitmap avatar;
            NotificationCompat.InboxStyle bigTextStyle;

            // If only 1 call is missed show it's details
            if (missedCount == 1) {
                // A contact photo is drawn over the notification icon bitmap. An unknown caller
                // gets no large icon.
                ContactId remoteContactId = res.events[0].getRemoteUser(0).getContactId();
                avatar = remoteContactId != null
                        ? DrawableUtil.getContactPhoto(AndroidUtil.getBitmap(R.drawable.icon_notification), remoteContactId)
                        : null;

                String diversion = res.events[0].getAttribute(CallUtil.DIVERSION_URI);
                if (!TextUtils.isEmpty(diversion)) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, diversion);
                } else if (Utils.showAccountTitle()) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, res.events[0].getAccountName());
                }
                bigTextStyle = null;
            } else if (missedCount <= MAX_NOTIFICATION_LINES) {
                // Display name or number of each missed call
                bigTextStyle = new NotificationCompat.InboxStyle();
                // One inbox line per fetched call, with the diversion or the account title
                // appended the same way as the single-call text.
                for (Event missedEvent : res.events) {
                    String diversion = missedEvent.getAttribute(CallUtil.DIVERSION_URI);
                    if (!TextUtils.isEmpty(diversion)) {
                        bigTextStyle.addLine(
                                AndroidUtil.getString(R.string.notification_bullet,
                                        MessageUtil.getEventAddress(missedEvent), diversion));
                    } else {
                        if (Utils.showAccountTitle()) {
                            bigTextStyle.addLine(AndroidUtil.getString(R.string.notification_bullet,
                                    MessageUtil.getEventAddress(missedEvent), missedEvent.getAccountName()));
                        } else {
                            bigTextStyle.addLine(MessageUtil.getEventAddress(missedEvent));
                        }
                    }
                }
                avatar = null;
            } else {
                // Don't display too many lines
                text = null;
                // More missed calls than MAX_NOTIFICATION_LINES leave no content text and no inbox
                // style, only the title with the count.
                bigTextStyle = null;
                avatar = null;
            }

            // The action string lets HomeActivity tell that it was opened from the missed-call
            // notification.
            Intent intent = new Intent(context, HomeActivity.class)
                    .setAction("cz.dorvezo.softphone.MISSED_CALL")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Defaults -1 is Notification.DEFAULT_ALL, and missedCount is shown as the
            // notification number.
            showNotification(intent, title, text, ticker,
                    bigTextStyle, null, -1, null, ID_MISSED_CALL, avatar, R.drawable.ic_notification_call_missed, false,
                    true, Notification.PRIORITY_DEFAULT, null, null, CHANNEL_MISSED_CALL,
                    missedCount);
        } else {
            cancelNotification(ID_MISSED_CALL);
        }
    }

    /**
     * Builds a notification on the library channel Instance.Notifications.CHANNEL_ID and returns
     * it without posting it. Tapping it starts the launcher alias component. Below API 24 the app
     * name is the title and the ticker is the text. From 24 the ticker is the title. addExit adds
     * a button that broadcasts the exit request to NotificationBroadcastReceiver.
     */
    public static Notification createStatusNotification(final Context context, @NonNull final String tickerMessage, @DrawableRes final int flavourNotificationIconId, final int priority, final boolean addExit) {

        Intent notificationIntent = new Intent().setComponent(new ComponentName(context, "cz.dorvezo.softphone.LauncherAlias"))
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Instance.Notifications.CHANNEL_ID);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationBuilder.setTicker(tickerMessage);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setContentText(tickerMessage);
            notificationBuilder.setContentTitle(AndroidUtil.getString(R.string.app_name));
        } else {
            notificationBuilder.setContentTitle(tickerMessage);
        }

        notificationBuilder.setSmallIcon(flavourNotificationIconId);

        notificationBuilder.setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification));

        notificationBuilder.setPriority(priority);

        if (addExit) {
            Intent exitServiceIntent = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context, NotificationBroadcastReceiver.class);
            PendingIntent exitServicePendingIntent = PendingIntent.getBroadcast(context, 0, exitServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_exit, AndroidUtil.getString(R.string.exit),
                    exitServicePendingIntent));
        }

        return notificationBuilder.build();
    }

    /**
     * Add message count and show it
     */
    private void doNotification(MessageEvent e, UnreadMessagesInfo info) {
        int unreadMessagesSize = info.getUnreadMessageList().size();
        if (unreadMessagesSize <= 0 || Instance.Registration.isDndActive(e.getAccountId())) {
            return;
        }

        doNotification(e, info, ID_MESSAGE);
    }

    /**
     * Builds the message notifications for one unread snapshot. With several unread conversations
     * on API 24+, it posts one child notification per conversation and then the group summary. In
     * every other case it posts only the summary, with all messages as inbox lines. The autohide
     * id gets default priority and no action buttons.
     */
    private void doNotification(MessageEvent e, UnreadMessagesInfo info, int notificationId) {
        // A missing "notify" attribute counts as true, so only an explicit false mutes the stream.
        if (!Types.toBool(e.getStream().getAttribute("notify"), true)) {
            // Stream was muted
            return;
        }

        Context ctx = AndroidUtil.getContext();

        Bitmap avatar = AndroidUtil.getBitmap(R.drawable.icon_notification);
        NotificationCompat.Style style;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        StreamParty remote = e.getRemoteUser(0).toStreamParty();
        String serviceUri = remote.getCurrentTransportUri();
        String displayName = serviceUri;

        // With more than one conversation the title is the app name and the text combines the
        // message and conversation counts.
        boolean useAppName = info.getConversationCount() > 1;

        int unreadCount = info.getUnreadMessageList().size();

        String title;
        String text;

        if (useAppName) {
            title = AndroidUtil.getString(R.string.app_name);
            text = AndroidUtil.getString(R.string.lbl_msg_conversation,
                    unreadCount, info.getConversationCount());
        } else {
            title = MessageUtil.getChatName(e.getStream());
            // On Android 6 and lower the title is the app name
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                title = AndroidUtil.getString(R.string.app_name);
                // Setting useAppName here also changes how each legacy inbox line is formatted
                // below.
                useAppName = true;
            }

            text = AndroidUtil.getString(R.plurals.messages, unreadCount);

            if (remote.contactId != null) {
                DrawableUtil.getContactPhoto(avatar, remote.contactId);
                displayName = remote.displayName;
            }
        }

        // The summary's large icon is taken from the event's first remote user. The grouping loop
        // below may overwrite it.
        Bitmap largeIcon = AvatarDrawable.getNotificationBitmap(remote.contactId, displayName,
                remote.getCurrentTransportUri(), Units.dp(40.0f));

        // With exactly one unread conversation, tapping opens its detail screen. Otherwise it
        // opens HomeActivity.
        Intent notificationIntent = getConversationIntent(ctx, info.isOnlyOneConversationUnread());

        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

        int priority = Notification.PRIORITY_DEFAULT;

        if (notificationId != ID_MESSAGE_AUTOHIDE) {
            priority = Notification.PRIORITY_HIGH;
            // One key is added per unread message, so a stream with several unread messages
            // appears several times. For example, 3 messages in 2 streams give 3 keys.
            ArrayList<String> streamKeys = new ArrayList<>();
            for (MessageEvent msg : info.getUnreadMessageList()) {
                streamKeys.add(msg.getStreamKey());
            }
            // Add all keys to the list
            actions.add(createMarkReadAction(ctx, streamKeys, notificationId));

            if (info.isOnlyOneConversationUnread()) {
                // The streamKey extra lets MessageDetailActivity open the right conversation. The
                // reply action copies this intent.
                notificationIntent.putExtra("streamKey", e.getStreamKey());
                // reply intent action
                actions.add(createReplyAction(ctx, notificationIntent, e.getStreamKey(), notificationId));
            } else {
                actions.add(createMessageViewAction(notificationIntent));
            }
        }

        Types.toBool(e.getStream().getAttribute("vibrate"), true);

        // LinkedHashMap keeps conversations in first-seen order, so the child notifications are
        // posted in message-list order. Each group gets one line per message and a count that is
        // incremented for repeats.
        LinkedHashMap<String, NotificationGroup> map = new LinkedHashMap<>();
        for (MessageEvent msg : info.getUnreadMessageList()) {
            // Per-conversation grouping happens only on API 24+ and only when more than one
            // conversation is unread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!info.isOnlyOneConversationUnread()) {
                    // We are going to add new groups for this
                    String mapKey = msg.getStreamKey();

                    String groupedName = MessageUtil.getChatName(msg.getStream());

                    if (!map.containsKey(mapKey)) {
                        StreamParty groupedRemote = msg.getRemoteUser(0).toStreamParty();

                        // Assume that group key is unique per conversation
                        String line = MessageUtil.getMessage(msg, false);
                        NotificationCompat.InboxStyle conversationStyle = new NotificationCompat.InboxStyle();
                        conversationStyle.addLine(line);

                        // largeIcon is reassigned for each new conversation, so the summary posted at
                        // the end carries the avatar of the last conversation added to the map.
                        largeIcon = AvatarDrawable.getNotificationBitmap(groupedRemote.contactId,
                                groupedRemote.displayName, groupedRemote.getCurrentTransportUri(), Units.dp(40.0f));

                        NotificationGroup conversation = new NotificationGroup(conversationStyle, groupedName, line, mapKey, largeIcon);
                        map.put(mapKey, conversation);
                    } else {
                        NotificationGroup conversation = map.get(mapKey);
                        conversation.incrementCount();
                        String line = MessageUtil.getMessage(msg, false);
                        conversation.getStyle().addLine(line);
                    }
                }
            }

            // Legacy APIs
            String line = MessageUtil.getMessage(msg, useAppName);
            // Every message also goes into the summary's inbox style, whether or not it was
            // grouped above.
            inboxStyle.addLine(line);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!info.isOnlyOneConversationUnread()) {
                for (Map.Entry<String, NotificationGroup> pair : map.entrySet()) {
                    NotificationGroup conversation = pair.getValue();
                    /* Add individual notifications for each conversation */
                    int conversationNotificationId = Utils.getUniqueIdFromString(conversation.getStreamKey());

                    // Subitem has to open detail in all cases
                    ArrayList<NotificationCompat.Action> subActions = new ArrayList<>();
                    Intent innerIntent = getConversationIntent(ctx, true);
                    innerIntent.putExtra("streamKey", conversation.getStreamKey());

                    ArrayList<String> streamKeys = new ArrayList<>();
                    streamKeys.add(conversation.getStreamKey());
                    // Only one key is defined
                    subActions.add(createMarkReadAction(ctx, streamKeys, conversationNotificationId));
                    // Only the particular one
                    subActions.add(createReplyAction(ctx, innerIntent, conversation.getStreamKey(), conversationNotificationId));

                    // Each child joins MESSAGE_GROUP_NAME as a non-summary member. It uses
                    // defaults -1 with mSoundUri, so a custom tone clears only the default-sound
                    // bit.
                    showNotification(innerIntent, conversation.getTitle(), conversation.getText(), conversation.getText(), conversation.getStyle(),
                            subActions, -1, mSoundUri, conversationNotificationId, conversation.getAvatar(), R.drawable.ic_notification_message, false,
                            true, priority, null, null, mChannelMessageId, NO_COUNT, MESSAGE_GROUP_NAME, false);
                }
            }
        }

        // The summary text holds the counts worked out above.
        inboxStyle.setSummaryText(text);
        style = inboxStyle;

        Object attribute = e.getStream().getAttribute("notification");
        String sound = Types.toString(attribute);
        // Below API 26 a stream's own "notification" attribute can override the tone. From 26 the
        // channel decides the sound.
        Uri tone = mSoundUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && sound != null) {
            tone = Uri.parse(sound);
        }
        String stream = e.getStreamKey();
        // A channel named exactly after the stream key is preferred when one is registered.
        // Otherwise the shared message channel is used.
        String channelId = isNotificationChannelExist(stream) ? stream : mChannelMessageId;

        // The summary is always posted, marked as group summary, with the unread message count as
        // its number.
        showNotification(notificationIntent, title, text, text, style, actions, -1, tone, notificationId,
                largeIcon, R.drawable.ic_notification_message, false,
                true, priority, null, null, channelId, info.getUnreadMessageList().size(), MESSAGE_GROUP_NAME, true);
    }

    private boolean isNotificationChannelExist(String streamKey) {
        // Below API 26 this is always false, and getNotificationChannel is never called there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mManager.getNotificationChannel(streamKey) != null;
    }

    public void showPushNotification(String tickerText) {
        showNotification(tickerText, ID_PUSH, CHANNEL_PUSH, null);
    }

    /**
     * The dismiss intent is wrapped as a broadcast behind a "do not show again" button. Its
     * request code is 0 with FLAG_UPDATE_CURRENT, so a later info notification updates the extras
     * of that same PendingIntent.
     */
    public void showInfoNotification(Intent contentIntent, Intent dismissIntent, String text, @DrawableRes int smallIcon) {
        final String title = AndroidUtil.getString(R.string.app_name);
        final Bitmap avatar = null;
        final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        actions.add(createDoNotShowDndNotificationAction(dismissIntent));
        showNotification(contentIntent, title, text, text, null,
                actions, -1, null, ID_INFO, avatar,
                smallIcon, false, true, Notification.PRIORITY_DEFAULT, null, null, CHANNEL_INFO, NO_COUNT);
    }

    protected void processPushNotification(Map<String, String> msgData, String stringResName) {
        // The account selector comes from "s", or from "s_elsewhere" when "s" is absent. A
        // selector with no matching account drops the push. No selector at all leaves xml null and
        // continues.
        String uri = msgData.get(msgData.get("s") != null ? "s" : "s_elsewhere");
        Xml xml = null;
        if (uri != null) {
            String accountId = Instance.Registration.getAccountIdForSelector(uri);
            if (accountId == null) {
                LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");

                return;
            }
            xml = Instance.Registration.getAccount(accountId).getXml();
        }

        // A result of 0 means no string resource by that name exists. The raw name is then shown
        // as the message, without placeholder substitution.
        int srcId = Utils.getStringResIdByName(stringResName);
        String msg;
        if (srcId == 0) {
            LOG.debug("Unknown alert resource id.");
            msg = stringResName;
        } else {
            try {
                msg = AndroidUtil.getString(srcId);
            } catch (Resources.NotFoundException e) {
                String error = String.format(Locale.ROOT, "ResourceNotFoundException for string name: \"%s\", resource id: %d", stringResName, srcId);
                if (Utils.isCrashlyticsAvailable())
                    Crashlytics.log(android.util.Log.ERROR, LOG.tag, error);
                else
                    LOG.error(error);
                return;
            }
            msg = getPushMessageToDisplay(msgData, msg);
        }
        LOG.debug("Push message: %s", msg);

        // An answered-elsewhere push never falls through to the generic push notice. It is shown
        // only when the account setting is "1", so with a null xml nothing is shown.
        if (stringResName.equals("incoming_call_answered_elsewhere")) {
            if (xml != null && "1".equals(xml.getChildValue("saveAndNotifyCallsAnsweredElseWhere"))) {
                showNotification(msg, ID_CALL_INCOMING_ANSWERED_ELSEWHERE, CHANNEL_CALL_INCOMING, "cz.dorvezo.softphone.MISSED_CALL");
            }
            return;
        }
        showPushNotification(msg);
    }

    /**
     * Reads the setting from the default account rather than from the event's account. "%name%"
     * becomes the contact name for a known contact, or otherwise the transport URI.
     */
    public void showCallAnsweredElseWhereNotification(CallEvent event) {

        Xml xml = Instance.Registration.getDefaultAccount().getXml();
        if (xml != null && "1".equals(xml.getChildValue("saveAndNotifyCallsAnsweredElseWhere"))) {

            StreamParty remoteUser = event.getRemoteUser().toStreamParty();

            String userName = remoteUser.contactId != null ? remoteUser.displayName : remoteUser.getCurrentTransportUri();
            String text = AndroidUtil.getString(R.string.incoming_call_answered_elsewhere).replace("%name%", userName);
            showNotification(text, ID_CALL_INCOMING_ANSWERED_ELSEWHERE, CHANNEL_CALL_INCOMING, "cz.dorvezo.softphone.MISSED_CALL");
        }
    }

    /**
     * Simple public method that displays a notification with a simple message that opens the home screen
     */
    public void showNotification(String message, int notificationId, String channel, String intAction) {
        // The optional action lets the receiving activity tell which notification opened it. An
        // empty action leaves the intent without one.
        Intent intentOpenHome = new Intent(AndroidUtil.getContext(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Put this when required
        if (!TextUtils.isEmpty(intAction)) {
            intentOpenHome.setAction(intAction);
        }
        showNotification(intentOpenHome, message, notificationId, channel);
    }

    public void showNotification(Intent openIntent, String message, int notificationId, String channel) {
        Bitmap bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);
        // Uses the app name as title and icon_notification as both large and small icon, with no
        // auto-cancel and NO_COUNT (-1, DEFAULT_ALL) as the defaults.
        showNotification(openIntent, AndroidUtil.getString(R.string.app_name), message, message,
                null, null, NO_COUNT, null, notificationId, bitmap, R.drawable.icon_notification,
                false, false, Notification.PRIORITY_DEFAULT, null, null, channel, NO_COUNT);
    }

    public void showVoicemailNotification(@NonNull AccountXml accountXml,
                                          @Nullable Voicemail.Record record) {

        // A null record means no voicemail data, and any voicemail notification is removed.
        if (record == null) {
            cancelNotification(ID_VOICEMAIL);
            return;
        }

        Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = AndroidUtil.getString(R.string.app_name);

        // The text is formatted from the account title and the new and old message counts.
        // BigTextStyle lets it wrap when expanded.
        String text = AndroidUtil.getString(R.string.voice_mail_notification,
                accountXml.getString("title"),
                record.newMessages,
                record.oldMessages);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        showNotification(intent,
                title, text, text, style,
                null, 0, null, ID_VOICEMAIL, null,
                R.drawable.ic_voicemail_black_36dp,
                false, true, Notification.PRIORITY_DEFAULT, null,
                null,
                CHANNEL_VOICEMAIL,
                NO_COUNT);
    }

    /**
     * Special notification displayed while a call is put on hold by another (incoming) call.
     */
    public void showCallOnHoldNotification() {
        Context ctx = AndroidUtil.getContext();

        Intent intent = new Intent(ctx, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null contact with an empty name gives a generic avatar.
        final Bitmap icon = AvatarDrawable.getNotificationBitmap(null, "", null, Units.dp(40.0f));

        final String text = AndroidUtil.getString(R.string.on_hold_automatically);

        showNotification(
                intent,
                AndroidUtil.getString(R.string.app_name),
                text,
                text,
                null,
                null,
                0, // no defaults
                DUMMY_SOUND,
                ID_CALL_PUT_ON_HOLD,
                icon,
                R.drawable.ic_notification_call,
                false, false,
                Notification.PRIORITY_HIGH,
                null,
                null,
                CHANNEL_CALL,
                NO_COUNT);
    }

    /**
     * Overload that never groups: group key and summary flag are passed as null, so neither is set
     * on the builder.
     */
    protected void showNotification(Intent contentIntent,
                                    String contentTitle,
                                    String contentText,
                                    String contentTickerText,
                                    NotificationCompat.Style style,
                                    ArrayList<NotificationCompat.Action> actions,
                                    int defaults,
                                    Uri sound,
                                    int notificationId,
                                    Bitmap icon,
                                    int smallIcon,
                                    boolean ongoing,
                                    boolean autoCancel,
                                    int priority,
                                    PendingIntent intentFullscreen,
                                    String category,
                                    @NonNull String channel,
                                    int number) {
        showNotification(contentIntent, contentTitle, contentText, contentTickerText, style, actions, defaults, sound, notificationId, icon, smallIcon, ongoing, autoCancel, priority, intentFullscreen, category, channel, number, null, null);
    }

    /**
     * Assembles and posts one notification. Optional parts (category, number, full-screen intent,
     * style, actions, group, ongoing, sound) are applied only when present. Defaults are set last,
     * after the sound may have removed the default-sound bit.
     */
    protected void showNotification(Intent contentIntent,
                                    String contentTitle,
                                    String contentText,
                                    String contentTickerText,
                                    NotificationCompat.Style style,
                                    ArrayList<NotificationCompat.Action> actions,
                                    int defaults,
                                    Uri sound,
                                    int notificationId,
                                    Bitmap icon,
                                    int smallIcon,
                                    boolean ongoing,
                                    boolean autoCancel,
                                    int priority,
                                    PendingIntent intentFullscreen,
                                    String category,
                                    @NonNull String channel,
                                    int number,
                                    String groupKey,
                                    Boolean isGroupSummary) {

        Context ctx = AndroidUtil.getContext();
        // The notification id as the request code gives each notification its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, notificationId,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is created without a channel, and the channel is set through setChannelId.
        // On API 26+ the channel governs sound and importance, while setPriority takes effect only
        // on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setContentIntent(pendingIntent)
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setLargeIcon(icon)
                .setSmallIcon(smallIcon)
                .setTicker(contentTickerText)
                .setPriority(priority)
                .setChannelId(channel);

        if (category != null) {
            builder.setCategory(category);
        }

        if (number != NO_COUNT) {
            builder.setNumber(number);
        }

        if (intentFullscreen != null) {
            // The true argument marks the full-screen intent as high priority, as used for the
            // incoming-call notification.
            builder.setFullScreenIntent(intentFullscreen, true);
        }

        if (autoCancel) {
            builder.setAutoCancel(true);
        }
        if (style != null) {
            builder.setStyle(style);
        }

        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }
        if (groupKey != null) {
            builder.setGroup(groupKey);
        }
        // A Boolean is used so that null leaves the group-summary flag unset rather than forcing
        // false.
        if (isGroupSummary != null) {
            builder.setGroupSummary(isGroupSummary);
        }
        if (ongoing) {
            builder.setOngoing(true);
        }
        if (sound != null) {
            // A custom sound replaces the default sound and vibration
            builder.setSound(sound);
            // For example, defaults -1 (DEFAULT_ALL) becomes every bit except DEFAULT_SOUND, and
            // defaults 0 stays 0.
            defaults &= ~Notification.DEFAULT_SOUND;
            builder.setVibrate(null);
        }

        builder.setDefaults(defaults);

        Notification notification = builder.build();
        // Posting again under the same id replaces the notification already shown.
        mManager.notify(notificationId, notification);
    }

    public void cancelNotification(int which) {
        mManager.cancel(which);
    }

    public void cancelRunningNotifications() {
        // Only the in-progress call id is cleared. The incoming and on-hold notifications stay.
        mManager.cancel(NotificationHandler.ID_CALL_IN_PROGRESS);
    }

    public void cancelAllNotifications() {
        mManager.cancelAll();
    }

    /**
     * PendingIntent identity ignores extras, so intents with the same action and request code 0
     * share one PendingIntent. FLAG_UPDATE_CURRENT then overwrites its eventId with the latest
     * call's id.
     */
    private static PendingIntent createCallNotificationPendingIntent(Context ctx, String action, long eventId) {

        Intent intent = new Intent(action, null, ctx, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        intent.putExtras(bundle);
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Action createDismissAction(Context ctx, long evtId) {
        PendingIntent intent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", evtId);

        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getString(R.string.dismiss), intent);
    }

    private NotificationCompat.Action createAnswerAction(Context ctx, long evtId) {
        PendingIntent intent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", evtId);

        return new NotificationCompat.Action(R.drawable.ic_call_black_24dp, AndroidUtil.getString(R.string.answer), intent);
    }

    private NotificationCompat.Action createAnswerVideoAction(Context ctx, long evtId) {
        PendingIntent intent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO", evtId);

        return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp, AndroidUtil.getString(R.string.lbl_answer_video_short), intent);
    }

    /**
     * This action string is the same as the plain answer action's, so both buttons resolve to the
     * same PendingIntent.
     */
    private NotificationCompat.Action createAnswerNoVideoAction(Context ctx, long evtId) {
        PendingIntent intent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", evtId);

        return new NotificationCompat.Action(R.drawable.ic_videocam_off_black, AndroidUtil.getString(R.string.lbl_answer_audio_short), intent);
    }

    private NotificationCompat.Action createHangupAction(Context ctx, long evtId) {
        PendingIntent intent = createCallNotificationPendingIntent(ctx, "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", evtId);

        String hangupName = AndroidUtil.getString((Instance.Calls.Conferences.count() > 1) ? R.string.lbl_hang_up_all : R.string.lbl_hang_up);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, hangupName, intent);
    }

    private NotificationCompat.Action createMarkReadAction(Context ctx, ArrayList<String> streamKeys, int notificationId) {
        // The notification id is appended to the action so each notification gets its own
        // PendingIntent. Without it, FLAG_UPDATE_CURRENT would overwrite another notification's
        // stream-key list. For example, id 100 gives
        // "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ100".
        Intent intent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ" + notificationId, null, ctx, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        // The receiver gets the stream-key list, plus the notification id under the reply-text
        // extra key.
        bundle.putStringArrayList("streamKey", streamKeys);
        bundle.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", notificationId);
        intent.putExtras(bundle);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(R.drawable.ic_reply_white_24dp, AndroidUtil.getString(R.string.mark_as_read), pendingIntent);
    }

    /**
     * Below API 22 the reply button opens the conversation activity with a "showKeyboard" extra
     * through a one-shot PendingIntent. From 22 it broadcasts an inline RemoteInput reply to
     * NotificationBroadcastReceiver instead.
     */
    private NotificationCompat.Action createReplyAction(Context ctx, Intent intent, String key, int notificationId) {
        PendingIntent viewIntent;
        Intent replyActionIntent = new Intent(intent).putExtra("showKeyboard", 0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            viewIntent = PendingIntent.getActivity(AndroidUtil.getContext(), 0, replyActionIntent, PendingIntent.FLAG_ONE_SHOT);
            return new NotificationCompat.Action(R.drawable.ic_reply_white_24dp, AndroidUtil.getString(R.string.reply), viewIntent);
        } else {
            RemoteInput remoteInput = new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
                    .setLabel(AndroidUtil.getString(R.string.reply)) // Hint text
                    .build();

            // The notification id is appended to the action for the same reason as in
            // createMarkReadAction, so each notification's reply carries its own streamKey.
            Intent replyIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_REPLY" + notificationId, null, ctx, NotificationBroadcastReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("streamKey", key);
            bundle.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", notificationId);
            replyIntent.putExtras(bundle);
            viewIntent = PendingIntent.getBroadcast(ctx, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            return new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp, AndroidUtil.getString(R.string.reply), viewIntent).addRemoteInput(remoteInput).build();
        }
    }

    private NotificationCompat.Action createMessageViewAction(Intent intent) {
        // FLAG_ONE_SHOT lets this view PendingIntent fire only once.
        PendingIntent viewIntent = PendingIntent.getActivity(AndroidUtil.getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return new NotificationCompat.Action(R.drawable.ic_view_stream_white_24dp, AndroidUtil.getString(R.string.view), viewIntent);
    }

    private NotificationCompat.Action createDoNotShowDndNotificationAction(Intent intent) {
        PendingIntent viewIntent = PendingIntent.getBroadcast(AndroidUtil.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_info_24dp, AndroidUtil.getString(R.string.do_not_show_again), viewIntent);
    }

    private Intent getConversationIntent(Context ctx, boolean pointToDetails) {
        // Both targets share the MESSAGE action. pointToDetails picks MessageDetailActivity over
        // HomeActivity.
        return new Intent(ctx, pointToDetails ? MessageDetailActivity.class : HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction("cz.dorvezo.softphone.MESSAGE");

    }

    private String getCallNotificationTitle(CallEvent e) {
        String serviceAddress = MessageUtil.getEventAddress(e);
        String title;
        // Below API 24 the app name is joined to the caller's address, matching the other titles
        // in this class.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            title = AndroidUtil.getString(R.string.notification_bullet, serviceAddress, AndroidUtil.getString(R.string.app_name));
        }else{
            title = serviceAddress;
        }
        return title;
    }

    @NonNull
    private String getPushMessageToDisplay(@NonNull Map<String, String> msgData, @NonNull String msg) {
        for (Map.Entry<String, String> entry : msgData.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                String key = entry.getKey();
                String tag = "%" + key + "%";
                msg = msg.replace(tag, value);
                if (key.equalsIgnoreCase("c")) {//caller
                    int atIndex = value.indexOf('@');
                    if (atIndex != -1) {
                        value = value.substring(0, atIndex);
                    }
                    StreamParty caller = new StreamParty();
                    caller.setCurrentTransportUri(value);
                    caller.match(null);
                    if (!TextUtils.isEmpty(caller.displayName)) {
                        value = caller.displayName;
                    }
                    msg = msg.replace("%name%", value);
                }
            }
        }
        return msg;
    }

    /**
     * Derives the message channel and tone from the default account's text tone. A missing or
     * "default" tone gives "message" with no custom sound, and "silent" gives "message_silent".
     * Any other resource becomes mSoundUri, and on API 26+ the channel id "message_" plus its last
     * path segment, so a tone URI ending in "chime" gives "message_chime".
     */
    public void updateNotificationAttributes() {
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        RingtoneItem ringtoneItem = RingtoneHandler.getInstance().getCurrentTextTone(defaultAccountId);
        if (ringtoneItem == null || ringtoneItem.getResource().equals("default")) {
            mChannelMessageId = CHANNEL_MESSAGE;
            mSoundUri = null;
            return;
        }
        if (ringtoneItem.getResource().equals("silent")) {
            mChannelMessageId = CHANNEL_MESSAGE_SILENT;
            mSoundUri = null;
            return;
        }
        mSoundUri = Uri.parse(ringtoneItem.getResource().toString());
        // Below API 26 the channel id is left unchanged, because only the sound URI matters there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String soundName = mSoundUri.getLastPathSegment();
            mChannelMessageId = String.format(Locale.ROOT, "%1$s_%2$s", CHANNEL_MESSAGE, soundName);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void updateNotificationChannel() {
        deleteNotificationChannels();

        //mSoundUri must be set
        createNotificationChannel(mChannelMessageId,
                AndroidUtil.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT,
                true,
                true,
                true,
                !mChannelMessageId.endsWith(CHANNEL_MESSAGE_SILENT));

    }
}
