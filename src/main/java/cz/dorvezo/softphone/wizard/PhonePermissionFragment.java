/*
 * Defines the wizard page that asks for the phone permission group, passing its request code to
 * the parent and filling the title, text and image arguments that WizardFragment's view reads.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;

public class PhonePermissionFragment extends PermissionFragment
{
	public PhonePermissionFragment()
	{
		super(WelcomeWizardActivity.REQUEST_CODE_PHONE, Permissions.PHONE);

		Bundle args = new Bundle();
		args.putInt(KEY_TITLE, R.string.wizard_phone_title);
		args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_phone_description));
		args.putInt(KEY_IMAGE, R.drawable.form_permissions_phone);
		setArguments(args);
	}

	@NonNull
	@Override
	protected String getHiveID()
	{
		// Settings key under which this page is recorded as completed.
		return "phone_permission";
	}
}
