/*
 * Wizard page that asks the user to make this app the default dialer, shown only when it is not
 * the default yet, a setting asks for it and the device has the needed feature.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;

public class DialerPermissionFragment extends WizardFragment {

    public DialerPermissionFragment() {
        super();

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_dialer_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_permissions_dialer_description, AndroidUtil.getString(R.string.app_name)));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_dialer);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean wantsToBeShown() {
        // Below API 23 the page is never shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        String defaultPackageName = GsmCallUtil.getDefaultSystemDialerApplicationInfo("").packageName;
        String defaultSoftphonePackageName = AndroidUtil.getApplicationContext().getPackageName();
        // Compares the package of the current default dialer with this app's own package.
        boolean isDefault = defaultPackageName.equals(defaultSoftphonePackageName);
        boolean askToBeDefaultDialer = SoftphoneGuiContext.instance().askToBecomeDefaultDialer.get();
        boolean hasFeature = GsmCallUtil.checkSystemFeature();
        // All three must hold: not the default yet, the askToBecomeDefaultDialer setting on, and
        // the system feature present.
        return !isDefault && askToBeDefaultDialer && hasFeature;
    }

    @Override
    public boolean onAgree() {
        // Starts the dialer change request and returns false, as PermissionFragment does after
        // starting a permission request, instead of moving on here.
        GsmCallUtil.requestDialerPackageChange();
        return false;
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "dialer_permission";
    }
}
