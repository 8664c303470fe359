/*
 * Closes at once; only when the reset extra is true does it first request the reset and run the
 * application's terminator, so an intent without it just finishes.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

/**
 * Resets the application: with the extra {@link CloudphoneApplication#EXTRA_RESET_AND_REPROVISION}
 * it requests the reset and terminates the application, which performs it.
 */
public class ResetActivity extends Activity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(CloudphoneApplication.EXTRA_RESET_AND_REPROVISION, false))
		{
			// The request has to come before termination, which is what carries it out.
			CloudphoneApplication.requestReset();
			Application.terminator.execute();
		}
		finish();
	}
}
