/*
 * Wizard page that shows a settings form for call integration and decides when the page is needed.
 * The form is inflated from the theme, its binding listeners are wired, and it is loaded from a
 * lazily created call-integration storage that later validates and saves it. The page is shown
 * only when a context flag and the telecom account screen allow it, and while the stored mode or a
 * needed permission calls for it. Going on saves the form and either sets the mode to "managed" or
 * opens a dialog that can skip the page. Widgets are re-read when the page is selected or resumed.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.CallIntegrationStorage;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.forms.widget.WidgetList;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.util.LinkedHashSet;
import java.util.List;

public class CallIntegrationFragment extends WizardFragment {

    /**
     * Bundle key under which onSaveInstanceState records whether save() passed validation and
     * stored the form.
     */
    public static final String SAVE_STATE = "save_state";
    private static final String FORM_NAME = "callIntegrationwizard";
    /**
     * Created on first getStorage() call and then reused, so load, validate and save all act on
     * the same storage.
     */
    private CallIntegrationStorage mStorage;
    /**
     * Set only in onCreateView; refresh() checks it for null because selection can happen before
     * the view exists.
     */
    protected Form mForm;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        mForm = Form.inflate(Theme.getForm(FORM_NAME));

        // The LinkedHashSet drops duplicate listeners and keeps the order they were collected in
        // before all are bound.
        final LinkedHashSet<Item.BindingListener> bindings = new LinkedHashSet<>();
        mForm.collectListeners(bindings);
        mForm.bindListeners(bindings);

        // The host activity must be the forms Activity type, or this cast throws
        // ClassCastException.
        final cz.dorvezo.forms.activity.Activity activity = (cz.dorvezo.forms.activity.Activity) getActivity();
        final View v = mForm.getView(activity);
        final View toolbar = v.findViewById(R.id.toolbar);
        if (toolbar != null) toolbar.setVisibility(View.GONE);

        // The background of the content view is set 100 ms later on the shared handler, not during
        // inflation.
        AndroidUtil.handler.postDelayed(() -> CallIntegrationFragment.this.setContentViewBackground(v), 100);

        // Loading comes after the view is built, so the widgets get the stored values.
        mForm.load(getStorage());

        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving state validates first; false is stored when validation fails and nothing was
        // written.
        outState.putBoolean(SAVE_STATE, save());
    }

    /**
     * The form is written only when validation passes, so storage never receives an invalid form.
     */
    public final boolean save() {
        if (!doValidate()) return false;
        doSave();
        return true;
    }

    protected boolean doValidate() {
        return mForm.validate(getStorage());
    }

    protected void doSave() {
        mForm.save(getStorage());
    }

    public PreferencesStorage getStorage() {
        if (mStorage == null) {
            if (!Application.isRunning()) {
                Application.start();
            }
            // callIntegrationMode is a preference we want to operate with, so go straight
            // to calling integration storage
            mStorage = new CallIntegrationStorage();
        }
        return mStorage;
    }

    @Override
    protected boolean wantsToBeShown() {
        // Either a false wizard flag or an unavailable calling-account screen hides the page
        // before the mode is checked.
        if (!SoftphoneGuiContext.instance().callIntegrationInWizard.get() || !TelecomUtil.isCallingAccountListScreenAvailable()) {
            return false;
        }

        return shouldKeepTheFragment();
    }

    private boolean shouldKeepTheFragment() {
        // onAgree stores "managed". Once that mode is set, the page stays only while something
        // that allPermissionsGranted checks is missing. Any other mode keeps it.
        boolean acceptedBefore = "managed".equals(SoftphoneGuiContext.instance().callIntegrationMode.get());
        if (acceptedBefore) {
            return !allPermissionsGranted();
        }
        return true;
    }

    private boolean isOverlayPermissionGranted() {
        // canDrawOverlays exists only from API 23, so older versions count the overlay permission
        // as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.canDrawOverlays(AndroidUtil.getContext()) : true;
    }

    private boolean allPermissionsGranted() {
        // All three must hold: phone permissions, overlay permission and a system-managed phone
        // account.
        return isPhonePermissionGranted() && isOverlayPermissionGranted()
                && TelecomUtil.findSystemManagedPhoneAccountHandle() != null;
    }

    @Override
    protected boolean onAgree() {
        // Going on from the page stores the form.
        save();
        final boolean permission = isPhonePermissionGranted();
        final boolean callable = TelecomUtil.findSystemManagedPhoneAccountHandle() != null;

        // Only with both the permission and an account is the mode set to "managed", the value
        // shouldKeepTheFragment checks, and true returned.
        if (permission && callable) {
            SoftphoneGuiContext.instance().callIntegrationMode.set("managed");
            return true;
        }

        // Picks a message by what is missing, e.g. permission granted but no account gives the
        // calling-account message.
        int messageResId = R.string.wizard_enable_sys_calling_account_phone_perm_msg;
        if (!permission && !callable) messageResId = R.string.wizard_enable_sys_calling_account_phone_perm_msg;
        else if (!callable) messageResId = R.string.wizard_enable_sys_calling_account_msg;
        else if (!permission) messageResId = R.string.wizard_grant_phone_perm_msg;

        // The negative button has no listener and only closes the dialog; the skip button resets
        // the mode, brings telephony components to a valid state and moves the wizard on, which
        // needs a WelcomeWizardActivity host.
        final AlertDialog dialog = new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.call_integration_title)
                .setMessage(messageResId)
                .setNegativeButton(R.string.lbl_manage_subsription, null)
                .setPositiveButton(R.string.wizard_skip, (dialog1, which) -> {
                    SoftphoneGuiContext.instance().callIntegrationMode.reset();
                    SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
                    ((WelcomeWizardActivity) getActivity()).next();
                })
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
        // Without both conditions the page never goes on by itself; moving on happens only through
        // the dialog's skip button.
        return false;
    }

    private boolean isPhonePermissionGranted() {
        // Every PHONE permission string must be granted; one missing gives false, and an empty
        // array gives true.
        String[] permissions = cz.dorvezo.softphone.Permissions.PHONE.getPermissionStrings();
        for (String permission : permissions) {
            if (!AndroidUtil.checkPermission(permission))
                return false;
        }
        return true;
    }

    private void setContentViewBackground(View parent) {
        final View content = parent.findViewById(R.id.content);
        if (content != null) content.setBackgroundResource(R.color.menu_background_color);
    }

    public void refresh() {
        // Does nothing before onCreateView or when the form has no children.
        if (mForm == null || mForm.getChildren() == null) return;
        refreshWidgets(mForm.getChildren());
    }

    /**
     * Recurses into each WidgetList and refreshes only the widgets that are not lists.
     */
    public void refreshWidgets(List<Widget> widgets) {
        for (Widget widget : widgets) {
            if (widget instanceof WidgetList) {
                refreshWidgets(((WidgetList) widget).getChildren());
            } else {
                widget.refreshWidget();
            }
        }
    }

    @Override
    public void onSelected() {
        super.onSelected();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume of a page that is not selected does not refresh; selection refreshes through
        // onSelected.
        if (isSelected()) {
            refresh();
        }
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "call_integration";
    }
}
