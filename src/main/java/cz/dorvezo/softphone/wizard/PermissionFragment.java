/*
 * Base for wizard pages that each ask for one permission group with a fixed request code. Only
 * permissions present in the manifest list count; the page shows while any of them is not granted,
 * and agreeing asks the system for all of the group's strings.
 */
package cz.dorvezo.softphone.wizard;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.List;

public abstract class PermissionFragment extends WizardFragment {
    private int mRequestCode;
    private Permission mPermissions;

    /**
     * @return the mRequestCode
     */
    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * @return the mPermissions
     */
    public Permission getPermissions() {
        return mPermissions;
    }

    /**
     * Package-private, so only wizard classes in this package pass the request code and group.
     */
    PermissionFragment(int requestCode, @NonNull Permission permissions) {
        super();
        mRequestCode = requestCode;
        mPermissions = permissions;
    }

    @Override
    public boolean wantsToBeShown() {
        // Strings missing from the manifest list are ignored even if not granted.
        List<String> permissions = Permission.getManifestPermissions();
        for (String permission : mPermissions.getPermissionStrings()) {
            if (permissions.contains(permission)
                    && ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // One declared but ungranted permission is enough; with none the page is hidden.
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onAgree() {
        // Checks again, so permissions granted in the meantime let the wizard go on without a
        // prompt.
        if (!wantsToBeShown()) {
            return true;
        }
        // The request code comes back with the result to the activity, which handles it.
        ActivityCompat.requestPermissions(getActivity(), getPermissions().getPermissionStrings(), getRequestCode());
        return false;
    }
}
