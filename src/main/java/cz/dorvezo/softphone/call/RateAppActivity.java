/*
 * Shows a rate-app dialog and writes the outcome to SoftphoneGuiContext's lastRateAppQuery. The
 * current time is stored just before the dialog appears. Choosing "rate now" then replaces it with
 * -2 and "no thanks" with -1. "Later", back and pause keep the timestamp.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.DateTimeUtils;
import cz.dorvezo.util.ViewUtil;

/**
 * Shows the rate-app dialog and closes the activity after any button, back, or when the screen is paused.
 */
public class RateAppActivity extends Activity {

	private AlertDialog mDialog;

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String title = AndroidUtil.getString(R.string.rate_app_title, AndroidUtil.getString(R.string.app_name));
		mDialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(AndroidUtil.getString(R.string.rate_message))
			.setPositiveButton(R.string.rate_now, (dialog, which) -> {
				// Overwrites the timestamp stored in onCreate with -2, so the stored value tells
				// this choice apart from a plain query time.
				SoftphoneGuiContext.instance().lastRateAppQuery.set(-2L);
				Utils.rateApp();
				finishDialog();
			})
			.setNegativeButton(R.string.rate_no_thanks, (dialog, which) -> {
				// -1 replaces the query time, distinct from both a timestamp and the -2 of "rate
				// now".
				SoftphoneGuiContext.instance().lastRateAppQuery.set(-1L);
				finishDialog();
			})
			.setNeutralButton(R.string.rate_later, (dialog, which) -> finishDialog())
			// Back closes it as "later" does.
			.setOnCancelListener(dialog -> finishDialog())
			.create();
		ViewUtil.setDialogShowListener(mDialog);
		// Stored before show(), so a dialog left via "later", back or pause still records when it
		// was asked.
		SoftphoneGuiContext.instance().lastRateAppQuery.set(DateTimeUtils.getCurrentTime().getTime());
		mDialog.show();
	}

	/**
	 * Every exit path ends here; the dialog is dismissed before the activity finishes, and the
	 * null check covers a call before onCreate assigned it.
	 */
	private void finishDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		finish();
	}

	/**
	 * Leaving the screen counts as "later": the dialog is closed and the activity finished,
	 * keeping the stored timestamp.
	 */
	@Override protected void onPause() {
		finishDialog();
		super.onPause();
	}
}
