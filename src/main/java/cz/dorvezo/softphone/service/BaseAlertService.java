/*
 * Base for started services that draw a window over other applications. onCreate prepares the
 * window manager and layout params for a wrap-content, non-focusable, translucent overlay, which
 * subclasses use when they add their views. API decides once, by the running API level, whether
 * the overlay permission needs a runtime check. showOverlayPermissionDialog asks the user for that
 * permission over the app's last screen.
 */
package cz.dorvezo.softphone.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;

/**
 * A service that shows a window above other applications. onCreate prepares the window manager
 * and the parameters of a small, not focusable overlay window.
 */
public abstract class BaseAlertService extends Service {

    /** Overlay permission helper for the running API level. */
    protected static final Api API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : new Api();

    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mWindowParams;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Android 8 and later accept only TYPE_APPLICATION_OVERLAY for app overlays; older levels
        // use TYPE_PHONE, hence the deprecation suppression.
        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input with whatever is underneath, and TRANSLUCENT gives
        // the window an alpha channel.
        mWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it can't be bound.
        return null;
    }

    /**
     * Asks, over the application's current screen, to allow drawing over other applications. With
     * no screen open there is nobody to ask.
     */
    public void showOverlayPermissionDialog(Context ctx) {
        Activity activity = Activity.getLast();
        // A dialog needs an activity window, so with no activity or a finishing one nothing is
        // shown.
        if (activity == null || activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.overlay_permission)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()))))
                .show();
    }

    protected static class Api {
        public boolean hasOverlayPermission() {
            // Before API 23 drawing over other apps needs no runtime grant, so the check passes.
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected static class Api23 extends Api {
        @Override
        public boolean hasOverlayPermission() {
            return Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
        }
    }
}
