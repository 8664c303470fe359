/*
 * Full-screen dialog that tells the user a permission was not given and names it by the request
 * code it receives. The host context must implement Listener: the continue button calls
 * onClarificationContinue, and the right button calls retry, or settings when the permission is
 * marked prohibited, each then dismissing the dialog. The dialog registers itself with the host
 * while its view is built and clears that registration when destroyed.
 */
package cz.dorvezo.softphone.wizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.GsmCallUtil;

public class ClarificationDialog extends DialogFragment {

    protected static final String KEY_REQUEST_CODE = "requestCode";
    protected static final String KEY_PROHIBITED = "isProhibited";
    Listener mListener;

    /**
     * Values travel in the arguments bundle, so they survive the fragment being recreated.
     */
    public static ClarificationDialog newInstance(boolean prohibited, int requestCode) {
        final ClarificationDialog dialog = new ClarificationDialog();
        final Bundle args = new Bundle();
        args.putBoolean(KEY_PROHIBITED, prohibited);
        args.putInt(KEY_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement Listener.
        mListener = (Listener) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mListener is null if the fragment was never attached, so nothing is cleared then.
        if (mListener == null) {
            return;
        }

        mListener.setClarificationDialog(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_clarification, container, false);

        // Defaults apply without arguments; request code -1 falls to the default branch and gives
        // an empty permission name.
        boolean isProhibited = false;
        int requestCode = -1;

        Bundle args = getArguments();
        if (args != null) {
            isProhibited = args.getBoolean(KEY_PROHIBITED);
            requestCode = args.getInt(KEY_REQUEST_CODE);
        }

        TextView title = v.findViewById(R.id.title);
        TextView description = v.findViewById(R.id.description);
        Button leftButton = v.findViewById(R.id.left);
        Button rightButton = v.findViewById(R.id.right);

        title.setText(AndroidUtil.getString(R.string.wizard_clarification_title));
        final String permission = getPermissionName(requestCode);
        String desc = AndroidUtil.getString(R.string.wizard_clarification_description, permission);
        description.setText(desc);

        leftButton.setOnClickListener((view) -> {
            mListener.onClarificationContinue();
            dismiss();
        });

        rightButton.setOnClickListener((view) -> {
            mListener.onClarificationRetry();
            dismiss();
        });

        // A prohibited permission adds a second line and turns the right button into a settings
        // button with a new listener in place of retry.
        if (isProhibited) {
            desc += "\n" + AndroidUtil.getString(R.string.wizard_clarification_description_prohibited);
            description.setText(desc);
            rightButton.setText(R.string.settings);
            rightButton.setOnClickListener((view) -> {
                mListener.onClarificationSettings();
                dismiss();
            });
        }

        // Registration here is undone in onDestroy, so the host holds the dialog only while it
        // exists.
        mListener.setClarificationDialog(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();

        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both directions.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Maps the four wizard request codes and the default-dialer code to permission names; any
     * other code gives "".
     */
    private String getPermissionName(int requestCode) {
        String permission;
        switch (requestCode) {
            case WelcomeWizardActivity.REQUEST_CODE_PHONE:
                permission = getString(R.string.form_permissions_phone);
                break;
            case WelcomeWizardActivity.REQUEST_CODE_CONTACTS:
                permission = getString(R.string.form_permissions_contacts);
                break;
            case WelcomeWizardActivity.REQUEST_CODE_MICROPHONE:
                permission = getString(R.string.form_permissions_microphone);
                break;
            case WelcomeWizardActivity.REQUEST_CODE_LOCATION:
                permission = getString(R.string.form_permissions_location);
                break;
            case GsmCallUtil.REQUEST_DEFAULT_DIALER:
                permission = getString(R.string.form_permissions_dialer);
                break;
            default:
                permission = "";
        }
        return permission;
    }

    public interface Listener {
        void onClarificationContinue();

        void onClarificationRetry();

        void onClarificationSettings();

        void setClarificationDialog(ClarificationDialog dialog);
    }
}
