/*
 * Takes a provisioning URI from the launching intent's data or from the text field and, on tap,
 * fetches it on a background thread. The bytes are saved to the application's provisioning file
 * only if they parse as XML. Back on the UI thread the button and progress bar are reset; on
 * success the application is reprovisioned and the launcher alias started before this activity
 * finishes, and any failure shows one long toast.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Provisions the application: the provisioning XML is fetched from the URI (the intent's data,
 * or typed in), saved as the provisioning file and applied.
 */
public class LoginActivity extends SoftphoneActivity
{
	private static final Log LOG = new Log(LoginActivity.class);

	private EditText mUri;
	private Button mLogin;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		mUri = findViewById(R.id.login_uri);
		mLogin = findViewById(R.id.login_button);
		mProgress = findViewById(R.id.progress_bar);
		Uri data = getIntent().getData();
		if (data != null)
			mUri.setText(data.toString());
		// The text is trimmed, so surrounding spaces from pasting do not spoil the URI; an empty
		// result makes login return at once.
		mLogin.setOnClickListener(v -> login(mUri.getText().toString().trim()));
	}

	private void login(@NonNull String uri)
	{
		if (TextUtils.isEmpty(uri))
			return;
		// Disabling the button keeps a second tap from starting a second download while the first
		// runs.
		mLogin.setEnabled(false);
		mProgress.setVisibility(View.VISIBLE);
		final CloudphoneApplication application = CloudphoneApplication.instance();
		new Thread(() -> {
			// The network and file work runs on this worker thread, off the main thread; only its
			// boolean result crosses back to the UI thread.
			final boolean saved = save(Uri.parse(uri), application.getProvisioningFile());
			runOnUiThread(() -> {
				mLogin.setEnabled(true);
				mProgress.setVisibility(View.GONE);
				if (!saved)
				{
					AndroidUtil.toast(true, R.string.login_failed);
					return;
				}
				// Runs only after the new file is fully written, so reprovisioning reads the new
				// provisioning.
				application.reprovision();
				startActivity(new Intent(Intent.ACTION_MAIN)
						.setComponent(new ComponentName(this, SoftphoneApplication.ALIAS_LAUNCHER)));
				finish();
			});
		}, "login").start();
	}

	/**
	 * Fetches the provisioning and saves it, if it is XML.
	 */
	private boolean save(@NonNull Uri uri, @NonNull File file)
	{
		byte[] provisioning;
		// http and https are fetched through URL. Any other scheme, such as content or file, goes
		// through the content resolver, which can return null.
		try (InputStream in = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())
				? new URL(uri.toString()).openStream() : getContentResolver().openInputStream(uri))
		{
			if (in == null)
				return false;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until the end of the stream; the whole document is buffered so it can be
			// checked before anything is written to the file.
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
			provisioning = bytes.toByteArray();
		}
		catch(IOException | RuntimeException e)
		{
			LOG.warning("Failed to fetch the provisioning from %s: %s", uri, e);
			return false;
		}
		// Parsing only validates here: the parsed tree is dropped, and the original bytes are
		// saved unchanged.
		if (Xml.parse(new ByteArrayInputStream(provisioning)) == null)
		{
			LOG.warning("The provisioning from %s is no XML", uri);
			return false;
		}
		// The file is opened only after the fetch and the XML check succeed, so a failed fetch or
		// check leaves the old file untouched.
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(provisioning);
			return true;
		}
		catch(IOException e)
		{
			LOG.error("Failed to save the provisioning: %s", e);
			return false;
		}
	}
}
