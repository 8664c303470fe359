package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;

/**
 * Microphone step with request code 3, the code ClarificationDialog maps to the microphone name.
 */
public class MicrophonePermissionFragment extends PermissionFragment {
    public MicrophonePermissionFragment() {
        super(3, Permissions.MICROPHONE);

        Bundle a = new Bundle();

        a.putInt("title", R.string.wizard_microphone_title);
        a.putString("text", AndroidUtil.getString(R.string.form_permissions_microphone_description));
        a.putInt("image", R.drawable.form_permissions_microphone);
        setArguments(a);
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "microphone_permission";
    }
}
