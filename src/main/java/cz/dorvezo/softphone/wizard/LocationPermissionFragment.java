/*
 * Wizard page that asks for the location permission, shown only when the location policy is
 * "optional" or "required" and a location permission is still missing.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class LocationPermissionFragment extends PermissionFragment {
    /**
     * Location policy, required, ask for permission
     */
    private static final String LOCATION_POLICY_REQUIRED = "required";
    /**
     * Location policy, optional, ask for permission
     */
    private static final String LOCATION_POLICY_OPTIONAL = "optional";

    public LocationPermissionFragment() {
        // Uses the location request code, which ClarificationDialog maps to the location
        // permission name.
        super(WelcomeWizardActivity.REQUEST_CODE_LOCATION, Permissions.LOCATION);

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_location_permission_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_location_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_location);
        setArguments(args);
    }

    @Override
    public boolean wantsToBeShown() {
        // The policy is checked before the permission state.
        return checkLocationPolicy() && super.wantsToBeShown();
    }

    /**
     * Any policy value other than the two constants, null included, hides the page; equals is
     * called on the constant, so null does not throw.
     */
    public static boolean checkLocationPolicy() {
        String locationPolicy = SoftphoneGuiContext.instance().locationPolicy.get();
        return LOCATION_POLICY_OPTIONAL.equals(locationPolicy) || LOCATION_POLICY_REQUIRED.equals(locationPolicy);
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "location_permission";
    }
}
