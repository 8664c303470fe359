/*
 * A started service that only stays running, so the system calls onTaskRemoved when the user
 * swipes the app out of the recent list; it passes that on to the application.
 */
package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.app.Application;

/**
 * Runs while the application does, so that it learns when the user removes its task from the
 * recent list.
 */
public class ExitService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: after the process is killed the system doesn't restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        ((Application) getApplication()).onTaskRemoved();
    }
}
