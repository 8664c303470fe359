/*
 * Wizard page that sends the user to the system battery-optimization settings when incoming calls
 * need the app kept awake. It is shown only when keep-awake is in use, the app is not exempt yet
 * and the settings intent resolves. Agreeing starts that intent, with a progress dialog for the
 * direct request action or a guidance toast otherwise, and any activity result moves the wizard
 * on.
 */
package cz.dorvezo.softphone.wizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.BatteryOptimizationUtil;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;

public class IgnoreBatteryOptimizationFragment extends WizardFragment {
    /**
     * Progress dialog shown while the settings screen opens; dismissed before a new one is made
     * and on stop.
     */
    private ProgressDialog mDialog;

    public IgnoreBatteryOptimizationFragment() {
        super();

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_battery_optimization_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_ignore_battery_optimizations, AndroidUtil.getString(R.string.app_name)));
        args.putInt(KEY_IMAGE, R.drawable.form_battery_optimization);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected boolean wantsToBeShown() {
        // Skipped unless the incoming-calls mode is "keepAwake" or some account keeps the device
        // awake.
        if (!"keepAwake".equals(SoftphoneGuiContext.instance().incomingCallsMode.get()) && !AccountUtil.isAnyAccountKeepAwake()) {
            return false;
        }
        PowerManager pm = (PowerManager) AndroidUtil.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        Intent intent = getIntent();
        // All must hold: API 23 or higher, the app not yet exempt, and an intent that some
        // activity can handle.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(AndroidUtil.getApplicationContext().getPackageName())
                && intent != null && intent.resolveActivity(AndroidUtil.getApplication().getPackageManager()) != null);
    }

    @Override
    protected boolean onAgree() {
        Intent intent = getIntent();

        if (intent != null && intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            String action = intent.getAction();
            // The direct exemption request gets a progress dialog; any other action gets a toast
            // telling the user what to do.
            if (action.equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                dismissDialog();
                mDialog = new ProgressDialog(getActivity());
                mDialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_next_screen)));
                mDialog.setMessage(Util.getFontSpannableString(getString(R.string.please_wait)));
                mDialog.show();
            } else {
                String appName = AndroidUtil.getString(R.string.app_name);
                String toastMsg = AndroidUtil.getString(R.string.wizard_battery_optimization_guide, appName);
                AndroidUtil.toast(true, toastMsg);
            }

            // Returns false after launching; onActivityResult then advances the wizard.
            startActivityForResult(intent, 101);
            return false;
        }
        // With no resolvable intent the page lets the wizard go on.
        return true;
    }

    @Nullable
    private Intent getIntent() {
        // Below API 23 there is no intent, which also keeps wantsToBeShown false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        return BatteryOptimizationUtil.getIgnoreBatteryOptimizationIntent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Advances on any request and result code, whether or not the exemption was granted.
        super.onActivityResult(requestCode, resultCode, data);
        ((WelcomeWizardActivity) getActivity()).next();
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissDialog();
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "battery_optimization";
    }
}
