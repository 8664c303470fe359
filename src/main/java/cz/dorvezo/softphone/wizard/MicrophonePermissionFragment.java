/*
 * Wizard page that asks for the microphone permission, with its own title, text, image and request
 * code.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;

public class MicrophonePermissionFragment extends PermissionFragment {
    public MicrophonePermissionFragment() {
        // The microphone request code lets ClarificationDialog name this permission.
        super(WelcomeWizardActivity.REQUEST_CODE_MICROPHONE, Permissions.MICROPHONE);

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_microphone_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_microphone_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_microphone);
        setArguments(args);
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "microphone_permission";
    }
}
