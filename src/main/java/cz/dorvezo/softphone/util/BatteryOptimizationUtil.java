/*
 * Opens the system screen for exempting the app from battery optimization. When the app holds
 * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, the intent asks directly about this package. Otherwise it
 * opens the general settings list, and the launch flow also shows a guide toast naming the app.
 * Below Android M no intent is built, so both launch flows do nothing.
 */
package cz.dorvezo.softphone.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;

public class BatteryOptimizationUtil {

    @SuppressLint("BatteryLife")
    @Nullable
    public static Intent getIgnoreBatteryOptimizationIntent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        Intent intent;
        if (hasRequestIgnoreBatteryOptimizationPermission()) {
            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request action takes the package name as a package: URI to know which app to
            // exempt.
            intent.setData(new Uri.Builder().scheme("package").opaquePart(AndroidUtil.getApplication().getPackageName()).build());
        } else {
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        return intent;
    }

    public static boolean hasRequestIgnoreBatteryOptimizationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                AndroidUtil.checkPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    public static void launchIgnoreOptimizationsFlow() {
        launchIgnoreOptimizationsFlow(-1);
    }

    public static void launchIgnoreOptimizationsFlow(int requestCode) {
        // Without a current activity there is nothing to start the intent from, so the flow ends
        // silently.
        Activity activity = Activity.getLast();
        if (activity == null) {
            return;
        }

        Intent intent = getIgnoreBatteryOptimizationIntent();
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
            String appName = AndroidUtil.getString(R.string.app_name);
            AndroidUtil.toast(true, AndroidUtil.getString(R.string.wizard_battery_optimization_guide, appName));
        }

        // Only positive codes use startActivityForResult; the -1 from the no-argument overload,
        // and zero, start without a result.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void launchResetOptimizationsFlow() {
        Activity activity = Activity.getLast();
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // The check keeps the app from starting an intent that no installed activity handles.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }
}
