/*
 * Wizard page that asks for the contacts permission with its own title, text and image, shown only
 * when the address book is enabled and a contacts permission is still missing.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;
import cz.dorvezo.softphone.util.ContactUtil;

public class ContactsPermissionFragment extends PermissionFragment {
    public ContactsPermissionFragment() {
        // The request code goes back with the permission result, and the CONTACT group lists what
        // is asked.
        super(WelcomeWizardActivity.REQUEST_CODE_CONTACTS, Permissions.CONTACT);

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_contacts_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_contacts_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_contacts);
        setArguments(args);
    }

    @Override
    public boolean wantsToBeShown() {
        // A disabled address book hides the page even when the permission is missing.
        return ContactUtil.isAddressBookEnabled() && super.wantsToBeShown();
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "contacts_permission";
    }
}
