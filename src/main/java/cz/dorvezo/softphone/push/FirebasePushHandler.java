/*
 * Connects Firebase Cloud Messaging to the softphone library. The token fetched in register() and
 * any later token from onNewToken both go through setToken. Incoming data messages are handed over
 * as their key/value map.
 */
package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

/**
 * Push notifications through Firebase Cloud Messaging: the FCM token goes to the library, which
 * registers the accounts with it, and the data messages go to {@link Application#handlePush}.
 */
public class FirebasePushHandler implements PushHandler {
    private static final Log LOG = new Log(FirebasePushHandler.class);

    @Override
    public void register() {
        // getToken is asynchronous and the listener runs when the task completes. A failure is
        // only logged; nothing here retries it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful())
                setToken(task.getResult());
            else
                LOG.warning("Failed to get the FCM token: %s", task.getException());
        });
    }

    private static void setToken(String token) {
        AndroidUtil.rendezvous(() -> Instance.Notifications.Push.register(token));
    }

    /**
     * Receives the FCM messages and token changes.
     */
    public static class MessagingService extends FirebaseMessagingService {

        @Override
        public void onMessageReceived(@NonNull RemoteMessage message) {
            // Only the data map is passed on; any notification payload of the message is not read.
            Application.handlePush(message.getData());
        }

        @Override
        public void onNewToken(@NonNull String token) {
            setToken(token);
        }
    }
}
