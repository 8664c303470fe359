/*
 * Answers whether any enabled account uses a given incoming call mode. Both public checks call one
 * private loop over the enabled account indexes, which reads each account's "icm" value.
 */
package cz.dorvezo.util;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Questions about all enabled accounts. An account's "icm" setting (incoming call mode) is
 * "standard" (the default), "push" or "keepAwake".
 */
public class AccountUtil {

	/** @return true if an enabled account receives calls in the standard mode. */
	public static boolean isAnyAccountIcmStandard() {
		return isAnyAccountIcm("standard");
	}

	/** @return true if an enabled account keeps the device awake for incoming calls. */
	public static boolean isAnyAccountKeepAwake() {
		return isAnyAccountIcm("keepAwake");
	}

	private static boolean isAnyAccountIcm(@NonNull String mode) {
		for (int index : Instance.Registration.getEnabledAccountIndexes()) {
			String icm = Instance.Registration.getAccount(index).getString("icm");
			// A missing or empty value counts as "standard", so such an account matches the
			// standard check and never the keepAwake one; the loop returns at the first match and
			// gives false when no account is enabled.
			if (mode.equals(icm == null || icm.isEmpty() ? "standard" : icm)) return true;
		}
		return false;
	}
}
