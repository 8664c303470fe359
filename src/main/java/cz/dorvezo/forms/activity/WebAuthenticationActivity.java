/*
 * Authenticates by requesting a URL scanned from a QR code. Tapping the scan image asks for the
 * camera permission; once granted QRCodeActivity opens, and scanned codes reach mOnQrCodeListener
 * through QrScannerHandler. The first code is requested on a worker thread while a progress dialog
 * shows, and a 2xx answer gives a toast while anything else gives an alert. mHandle ties the
 * running request to this activity: it is cleared on destroy, on completion and replaced by a new
 * scan, and an answer whose thread is not held is dropped.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.qrcode.QrScannerHandler;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebAuthenticationActivity extends cz.dorvezo.app.Activity implements Permission.OnResult
{
	private Permission mPermission = Permission.fromStrings(Manifest.permission.CAMERA);

	private ProgressDialog mProgressBar;
	private Handle mHandle;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		setContentView(R.layout.web_authentication);
		initViews();
	}

	private void initViews()
	{
		mProgressBar = new ProgressDialog(this);
		mProgressBar.setMessage(Util.getFontSpannableString(AndroidUtil.getString(R.string.loading)));
		registerQRReceiver();
		// Tapping the image only asks for the permission; onPermission starts the scanner.
		findViewById(R.id.scan_image).setOnClickListener(v -> mPermission.request(WebAuthenticationActivity.this));
	}

	private void registerQRReceiver()
	{
		QrScannerHandler.getInstance().registerQrScannerReceiver(this, mOnQrCodeListener);
	}

	@Override
	public void onPermission(@NonNull String name, @NonNull Permission.Status status)
	{
		switch (status)
		{
			// Request code 1234; scanned codes arrive through the receiver registered in
			// initViews.
			case Granted:
				Intent intent = new Intent(this, QRCodeActivity.class);
				startActivityForResult(intent, 1234);
				break;
			// Only a permanent denial shows the snack with a link to settings; other statuses do
			// nothing.
			case DeniedPermanently:
				Utils.showPermissionDeniedSnack(Manifest.permission.CAMERA, R.string.camera_denied, null, getContentView(), true, AndroidUtil.getString(R.string.settings));
				break;
		}
	}

	/**
	 * Only the first scanned code is used; a null list becomes null, which handleUrl ignores.
	 */
	QrScannerHandler.OnQrCodeListener mOnQrCodeListener = qrCodes -> handleUrl(qrCodes != null ? qrCodes.get(0) : null);

	@Override
	protected void onDestroy()
	{
		// Releasing the handle cancels a pending request: its answer is dropped.
		mHandle = null;
		try
		{
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is ignored so destruction goes on.
			QrScannerHandler.getInstance().unRegisterQrScannerReceiver(this);
		}
		catch (IllegalArgumentException e)
		{
			//do nothing
		}
		super.onDestroy();
	}

	protected void handleUrl(String url)
	{
		// An empty code starts no request and shows no progress dialog.
		if (TextUtils.isEmpty(url))
			return;
		mProgressBar.show();
		// Holds the request until onAuthenticated clears it.
		mHandle = authenticate(url);
	}

	/**
	 * Requests the URL on a background thread; a 2xx response means authenticated. The result
	 * reaches onAuthenticated on the main thread, null or the error, while the handle of this
	 * request is still held.
	 */
	private Handle authenticate(@NonNull String url)
	{
		Thread request = new Thread(() -> {
			String error = null;
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try
				{
					int code = connection.getResponseCode();
					// Any status outside 200 to 299 becomes the error, for example "404 Not
					// Found".
					if (code < 200 || code > 299)
						error = code + " " + connection.getResponseMessage();
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch (IOException | RuntimeException e)
			{
				// Falls back to toString when the exception has no message.
				error = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			final String result = error;
			// The worker's own thread is what identifies this request to the handle check.
			final Thread self = Thread.currentThread();
			AndroidUtil.handler.post(() -> {
				// After scans A then B, mHandle holds B's thread, so A's answer is dropped and
				// only B's reaches onAuthenticated.
				if (mHandle != null && mHandle.holds(self))
					onAuthenticated(result);
			});
		}, "WebAuthentication");
		request.start();
		return new Handle(request);
	}

	public void onAuthenticated(@Nullable String errorMessage)
	{
		// Cleared first, so no later answer is delivered for this request.
		mHandle = null;
		mProgressBar.dismiss();
		// A null or empty error means success.
		if (TextUtils.isEmpty(errorMessage))
		{
			AndroidUtil.toast(true, AndroidUtil.getString(R.string.web_authentication_passed));
		}
		else
		{
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(AndroidUtil.getString(R.string.web_authentication_failed, errorMessage))
					.setCancelable(false)
					.setPositiveButton(AndroidUtil.getString(cz.dorvezo.gui.softphone.R.string.ok), null).create();
			ViewUtil.setDialogShowListener(dialog);
			dialog.show();
		}
	}
}
