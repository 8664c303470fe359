/*
 * Looks up which package installed the application and only logs it; nothing is returned or kept.
 */
package cz.dorvezo.util;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.MainThread;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Where the application was installed from.
 */
public class CampaignUtil {

	private static final Log LOG = new Log(CampaignUtil.class);

	/** Logs the package that installed the application (the store, or none for a side load). */
	@MainThread
	@SuppressWarnings("deprecation")
	public static void fetchReferrerInfo() {
		PackageManager pm = AndroidUtil.getApplicationContext().getPackageManager();
		String name = AndroidUtil.getApplicationId();
		String installer;
		try {
			// From Android R the install source info is asked for; older versions use the older
			// call, hence the deprecation suppression. Either may give null when no store
			// installed the package.
			installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? pm.getInstallSourceInfo(name).getInstallingPackageName()
					: pm.getInstallerPackageName(name);
		} catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
			// A failed lookup is treated like having no installer, so the log then reads "no
			// store".
			installer = null;
		}
		LOG.info("Installed by %s", installer == null ? "no store" : installer);
	}
}
