package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Shows the notification of an event.
 */
public interface NotificationListener {

    /**
     * @param state the call's state; null for a message.
     */
    void doNotification(@NonNull Event event, @Nullable Call.State state);
}
