/*
 * Turns taps on the action buttons of call and message notifications into library calls. The exit
 * action is handled first; every other action starts the application and then goes to the call or
 * event APIs. Call actions find their call through the "eventId" long extra. Message actions are
 * matched by prefix and read the "streamKey" extra or extras. Both message actions cancel the
 * message notification when they succeed. A missing call or conversation leaves the action with
 * nothing to do.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.message.MessageUtil;

import java.util.ArrayList;

/**
 * Runs the actions of the notifications that {@link NotificationHandler} shows.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

    /**
     * Used as prefixes with startsWith, because each action string has a suffix after them.
     */
    private static final String ACTION_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
    private static final String ACTION_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";
    /** The notification id, and the key of the reply text. */
    private static final String EXTRA_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action cannot match any case, and a switch on a null String would throw
        // NullPointerException.
        String action = intent.getAction();
        if (action == null)
            return;
        // Exit is handled before Application.start(), so closing the app from the notification
        // never starts it first.
        if (action.equals("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST")) {
            Application.terminator.execute();
            return;
        }
        // Started before any Instance call below, since every remaining branch uses the library.
        Application.start();

        switch (action) {
            // findCall gives null for a missing or unknown id, and hangup and answer then do
            // nothing.
            case "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL":
                hangup(findCall(intent));
                return;
            case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL":
                answer(context, findCall(intent), false);
                return;
            case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO":
                answer(context, findCall(intent), true);
                return;
            case "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL":
                // The notification offers "hang up all" while there are more conferences.
                if (Instance.Calls.Conferences.count() > 1) {
                    for (CallEvent call : CallUtil.getNonTerminalCalls())
                        hangup(call);
                } else {
                    hangup(findCall(intent));
                }
                return;
            default:
                break;
        }

        // The message actions end with the notification id.
        int notificationId = intent.getIntExtra(EXTRA_REPLY_TEXT, 0);
        if (action.startsWith(ACTION_MARK_AS_READ)) {
            // Mark-as-read carries a list of stream keys. A missing list still cancels the
            // notification.
            ArrayList<String> streamKeys = intent.getStringArrayListExtra("streamKey");
            if (streamKeys != null)
                for (String streamKey : streamKeys)
                    Instance.Events.markSeen(streamKey);
            SoftphoneApplication.instance().cancelMessageNotification(notificationId);
        } else if (action.startsWith(ACTION_REPLY)) {
            String streamKey = intent.getStringExtra("streamKey");
            // Null when the intent holds no RemoteInput results.
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = input == null ? null : input.getCharSequence(EXTRA_REPLY_TEXT);
            EventStream stream = streamKey == null ? null : EventStream.load(streamKey);
            // A missing key, an unknown stream or empty text logs and returns before the cancel,
            // so the notification stays up.
            if (stream == null || text == null || text.length() == 0) {
                LOG.warning("Nothing to reply to %s", streamKey);
                return;
            }
            MessageEvent message = new MessageEvent();
            message.setBody(text.toString());
            MessageUtil.postMessage(message, stream);
            // Replying means the conversation has been read.
            Instance.Events.markSeen(streamKey);
            SoftphoneApplication.instance().cancelMessageNotification(notificationId);
        }
    }

    /**
     * A missing extra reads as 0 and is looked up like any other id.
     */
    private static CallEvent findCall(Intent intent) {
        return CallUtil.getCallById(intent.getLongExtra("eventId", 0));
    }

    private static void hangup(CallEvent call) {
        if (call != null)
            Instance.Calls.hangup(call);
    }

    /**
     * CallActivity.answer holds the other established calls before answering. The call screen is
     * then opened from the application context, which works because startCallActivity adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static void answer(Context context, CallEvent call, boolean video) {
        if (call == null)
            return;
        CallActivity.answer(call, video);
        CallActivity.startCallActivity(context.getApplicationContext(), call);
    }
}
