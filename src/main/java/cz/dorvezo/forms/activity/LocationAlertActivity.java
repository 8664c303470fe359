/*
 * Hosts the location alert dialogs, chosen by the action of each intent: "dismiss" finishes,
 * "fetching" shows a waiting dialog and "not_found" shows a failure with a way to fix it. onCreate
 * passes the launching intent through onNewIntent, so the first launch and later intents take the
 * same path. At most one dialog is held in mDialog; it is dismissed before another is shown and
 * again when the activity finishes.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;

/**
 * This {@link cz.dorvezo.app.Activity} manages Location Alert system dialogs.
 *
 * <p> It can ask user to grant permissions or turn on the Location services.</p>
 */
public class LocationAlertActivity extends cz.dorvezo.app.Activity
{
	private static final Log LOG = new Log(LocationAlertActivity.class);

	public static final String DISMISS_DIALOG = "dismiss";
	public static final String SHOW_NOT_FOUND = "not_found";
	public static final String SHOW_FETCHING = "fetching";

	private AlertDialog mDialog = null;

	private void dismissCurrDialog()
	{
		if(mDialog != null)
		{
			mDialog.dismiss();
		}

		// Cleared even when no dialog was shown, so the next call starts from no dialog.
		mDialog = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The launching intent is handled exactly like a later one.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(@NonNull Intent intent)
	{
		super.onNewIntent(intent);
		String action = intent.getAction();
		// An intent without an action changes nothing and the activity stays.
		if(action == null)
			return;

		switch(action)
		{
			case DISMISS_DIALOG:
				finish();
				break;
			case SHOW_FETCHING:
				dismissCurrDialog();
				showFetchingAlertDialog();
				break;
			case SHOW_NOT_FOUND:
				dismissCurrDialog();
				showNotFoundAlertDialog();
				break;
		}
	}

	@Override
	public void finish()
	{
		dismissCurrDialog();
		super.finish();
	}

	private void showNotFoundAlertDialog()
	{
		// The defaults give a plain failure message with only the dismiss button; permission is
		// checked before the location services.
		int message = R.string.cannot_determine_location;
		Runnable action = null;
		int button = -1;
		if(!AndroidUtil.checkPermission(Permissions.LOCATION))
		{
			message = R.string.please_grant_location_permission;
			button = R.string.form_permissions_grant;
			// When the system suggests explaining the permission, it is requested in place; when
			// it returns false the user is sent to the app's settings page instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
			{
				action = () -> {
					Permissions.LOCATION.request(null);
					finish();
				};
			}
			else
			{
				action = () -> {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
					finish();
				};
			}
		}
		else if(!AndroidUtil.isLocationEnabled())
		{
			message = R.string.please_enable_location;
			// Unlike the permission actions this one does not finish, but the positive button
			// below finishes after running it.
			action = () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			button = R.string.enable;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.alert_location_fetching_failed_title);
		builder.setMessage(message);

		// Dismissing always closes the activity along with the dialog.
		builder.setNegativeButton(R.string.dismiss, (d, w) -> finish());
		// The button id is set only together with an action, so the initial -1 is never used as a
		// button label.
		if(action != null)
		{
			Runnable finalAction = action;
			builder.setPositiveButton(button, (d, w) -> {
				finalAction.run();
				finish();
			});
		}

		mDialog = builder.create();

		mDialog.show();
	}

	private void showFetchingAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.please_wait);
		// The only button closes the activity; the waiting dialog does not end by itself.
		builder.setPositiveButton(R.string.ok, (d, w) -> {
			finish();
		});

		// The progress view is inflated with the application context and given its text before the
		// dialog is built.
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.progress_wheel_dialog, null);

		TextView textView = contentView.findViewById(R.id.text);
		textView.setText(R.string.alert_location_fetching);

		builder.setView(contentView);

		mDialog = builder.create();

		mDialog.show();
	}
}
