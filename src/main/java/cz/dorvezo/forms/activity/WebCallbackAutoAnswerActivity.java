/*
 * Provides a settings screen with a switch that turns web callback auto-answer on or off and
 * stores it in GuiContext's webCallbackAutoAnswer, plus rows for the permissions it depends on.
 * The switch may only stay on while checkPermissions passes. Otherwise a single shared snackbar is
 * shown, both permission rows flash, and the switch is reset. The permission rows start either an
 * ANSWER_PHONE_CALLS request (Oreo and above) or requestDialerPackageChange. onResume then
 * refreshes both rows, because those changes can happen while this screen is in the background.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.SwitchBar;

@TargetApi(android.os.Build.VERSION_CODES.M)
public class WebCallbackAutoAnswerActivity extends Activity implements SwitchBar.OnCheckedChangedListener, PermissionView.OnPermissionRequested, Permission.OnResult {
	private static final Log LOG = new Log(WebCallbackAutoAnswerActivity.class);

	/**
	 * Stays null while no warning is shown. showPermissionSnackbar uses it to avoid stacking
	 * snackbars, and onCheckedChanged clears it once the switch is accepted.
	 */
	@Nullable
	private Snackbar mSnackbar;
	private SwitchBar mSwitchBar;
	private PermissionView mAnswerPermission;
	private PermissionView mDialerPermission;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView, so on older APIs the activity finishes without creating any
		// views or fields.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			LOG.fail("WebCallback auto answering not supported on API < 23");
			finish();
			return;
		}

		setContentView(R.layout.activity_webcallback_autoanswer);

		boolean autoAnswer = GuiContext.instance().webCallbackAutoAnswer.get();
		mSwitchBar = findViewById(R.id.switch_bar);
		mSwitchBar.setChecked(autoAnswer);
		// The listener is attached only after the stored value is applied, so restoring the
		// initial state does not go through onCheckedChanged.
		mSwitchBar.setOnCheckedChangedListener(this);

		// If the setting is stored as on but permissions were lost since, this only warns and
		// leaves the stored value untouched.
		if (autoAnswer && !checkPermissions()) {
			showPermissionSnackbar();
		}

		TextView title = findViewById(R.id.permission_title);
		// The quantity is 2 on Oreo and above because both the answer and dialer rows apply there;
		// below Oreo only the dialer row applies.
		title.setText(getResources().getQuantityText(R.plurals.form_required_permissions, (isOreoOrAbove() ? 2 : 1)));

		TextView permissionInfo = findViewById(R.id.permissions_info);
		String message = getString(isOreoOrAbove()
				? R.string.form_controls_web_callback_auto_answer_oreo
				: R.string.form_controls_web_callback_auto_answer_marshmallow);
		permissionInfo.setText(message);

		mAnswerPermission = findViewById(R.id.answer_call);
		if (isOreoOrAbove()) {
			mAnswerPermission.setVisibility(View.VISIBLE);
			mAnswerPermission.setOnPermissionRequested(this);
		}

		mDialerPermission = findViewById(R.id.dialer);
		mDialerPermission.setOnPermissionRequested(this);

		// Both rows need a RippleDrawable background, because highlightView casts getBackground()
		// to one.
		setRippleBackground(mDialerPermission);
		setRippleBackground(mAnswerPermission);
	}

	@Override
	public void onCheckedChanged(boolean isChecked) {
		// Enabling without permissions is refused: the warning is shown, both rows flash, and the
		// switch is forced back off before the setting is saved.
		if (isChecked && !checkPermissions()) {
			showPermissionSnackbar();

			highlightView(mAnswerPermission);
			highlightView(mDialerPermission);
			mSwitchBar.setChecked(false);
			return;
		} else if (mSnackbar != null) {
			mSnackbar.dismiss();
			mSnackbar = null;
		}

		// Reached for every accepted enable and for every disable.
		GuiContext.instance().webCallbackAutoAnswer.set(isChecked);
	}

	/**
	 * Returns true whenever isCallApp holds; otherwise it needs API 26 or above and a granted
	 * ANSWER_PHONE_CALLS. For example, API 24 without isCallApp always gives false.
	 */
	public static boolean checkPermissions() {
		if (AndroidUtil.isCallApp()) {
			return true;
		} else {
			return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
					AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS));
		}
	}

	public void showPermissionSnackbar() {
		if (mSnackbar != null) return;
		// LENGTH_INDEFINITE keeps the warning up until onCheckedChanged dismisses it.
		mSnackbar = Snackbar.make(getContentView(), R.string.form_controls_web_callback_auto_answer_snackbar, Snackbar.LENGTH_INDEFINITE);
		ViewUtil.applyFontToSnackbar(mSnackbar);
		mSnackbar.show();
		mSnackbar.getView().setBackgroundColor(getColor(R.color.permission_snackbar));
	}

	/**
	 * Request permission for dialer or answer call
	 */
	@Override
	public void onPermissionRequested(@NonNull PermissionView permission) {
		// The result of this request comes back through onPermission, because this activity is
		// passed as the listener.
		if (permission == mAnswerPermission && isOreoOrAbove()) {
			Permission.fromStrings(Manifest.permission.ANSWER_PHONE_CALLS).request(this);
		} else if (permission == mDialerPermission) {
			GsmCallUtil.requestDialerPackageChange();
		}
	}

	@Override
	public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
		// Only a grant updates the row here; onResume re-reads the actual state either way.
		if (status == Permission.Status.Granted) {
			mAnswerPermission.adjustForPermissionState(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isOreoOrAbove()) {
			// Re-checked on every resume so the rows reflect changes made outside this screen.
			mAnswerPermission.adjustForPermissionState(AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS));
		}
		mDialerPermission.adjustForPermissionState(AndroidUtil.isCallApp());
	}

	private boolean isOreoOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	private void setRippleBackground(View v) {
		// The ripple has no content or mask drawable and is limited to a 40dp radius converted to
		// pixels.
		RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(getColor(R.color.secondary_text_color)), null, null);
		rippleDrawable.setRadius(Units.dp(40));
		v.setBackground(rippleDrawable);
	}

	/**
	 * Manually call the drawable state to trigger ripple drawable again
	 *
	 * @param view View to trigger the drawable on
	 */
	private void highlightView(View view) {
		final RippleDrawable rDrawable = (RippleDrawable) view.getBackground();
		final int[] enabledState = new int[]{android.R.attr.state_enabled};
		// Sets the pressed state, then restores the enabled-only state after 200 ms, which plays
		// one ripple.
		rDrawable.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
		AndroidUtil.handler.postDelayed(() -> rDrawable.setState(enabledState), 200);
	}

	@Override
	@MainThread
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
