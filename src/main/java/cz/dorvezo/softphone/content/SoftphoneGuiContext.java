/*
 * Declares the softphone's GUI preference keys with their defaults. It also holds the quick-dial
 * action buttons read from the provisioning's "quickDial" child. The one instance is reached
 * through instance(), which casts Instance.preferences. The other methods keep Android components
 * in line with the settings. The outgoing call receiver is enabled to match
 * catchNewNativeOutgoingCall and callIntegrationMode, and "managed" mode is reset when no
 * system-managed phone account exists. Button and URL commands are sent on to termination, the URL
 * command processor or DTMF.
 */
package cz.dorvezo.softphone.content;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;
import cz.dorvezo.util.Util;

/**
 * The GUI settings of the softphone and the actions that depend on them.
 */
public class SoftphoneGuiContext extends GuiContext {

	public final Key<Boolean> pushNotificationsEnabled = new Key<>("pushNotificationsEnabled", true);
	public final Key<String> googleClientId = new Key<>("googleClientId", "");
	public final Key<String> googleRedirectUrl = new Key<>("googleRedirectUrl", "");
	public final Key<Boolean> usePersistentNotification = new Key<>("usePersistentNotification", true);
	/** How incoming calls reach the device: "push" or "keepAwake". */
	public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode", "push");
	public final Key<String> notificationTone = new Key<>("notificationTone", "");
	/** Native (GSM) outgoing calls are placed through the application. */
	public final Key<Boolean> catchNewNativeOutgoingCall = new Key<>("catchNewNativeOutgoingCall", false);
	public final Key<String> catchNewNativeOutgoingCallAction = new Key<>("catchNewNativeOutgoingCallAction", "");
	/** "managed" hands the calls to the system call UI. */
	public final Key<String> callIntegrationMode = new Key<>("callIntegrationMode", "none");
	public final Key<Boolean> rebootStart = new Key<>("rebootStart", false);
	public final Key<Boolean> incomingCallAsNotification = new Key<>("incomingCallAsNotification", false);
	public final Key<Boolean> writeToNativeHistory = new Key<>("writeToNativeHistory", false);
	public final Key<Boolean> rateAppEnabled = new Key<>("rateAppEnabled", false);
	/** Time of the last rate-app prompt in ms; -1 and -2 stop the prompt. */
	public final Key<Long> lastRateAppQuery = new Key<>("lastRateAppQuery", 0L);
	public final Key<Integer> rateAfterCallCount = new Key<>("rateAfterCallCount", 10);
	/** Call control level: 1 full, 2 full without transfer. */
	public final Key<Integer> isBusiness = new Key<>("isBusiness", 0);
	public final Key<String> selectedContactSource = new Key<>("selectedContactSource", "");
	public final Key<Boolean> callIntegrationInWizard = new Key<>("callIntegrationInWizard", false);
	public final Key<Boolean> askToBecomeDefaultDialer = new Key<>("askToBecomeDefaultDialer", false);
	/** "optional" or "required". */
	public final Key<String> locationPolicy = new Key<>("locationPolicy", "optional");
	public final Key<Integer> wizardDone = new Key<>("wizardDone", 0);

	@NonNull
	private final QuickDialStorage mActionButtons;

	public SoftphoneGuiContext(@Nullable Xml provisioning) {
		super(provisioning);
		// Null provisioning hands the storage a null element.
		mActionButtons = new QuickDialStorage(provisioning == null ? null : provisioning.getChild("quickDial"));
	}

	@NonNull
	public static SoftphoneGuiContext instance() {
		// Throws ClassCastException unless Instance.preferences has been set to a
		// SoftphoneGuiContext.
		return (SoftphoneGuiContext) Instance.preferences;
	}

	/**
	 * @return the wizard page showing the theme's EULA, or null when the theme has none.
	 */
	@Nullable
	public EulaFragmentBase createEulaFragment() {
		// A null or empty EULA text gives no page.
		return TextUtils.isEmpty(Util.getEulaFromTheme()) ? null : new EulaFragmentBase();
	}

	/**
	 * Enables the receiver of native outgoing calls exactly while they are to be caught and the
	 * system does not handle the calls itself.
	 *
	 * @param requestPermission ask for the permission the receiver needs, if it is missing.
	 */
	public void ensureOutgoingCallHandlingInValidState(boolean requestPermission) {
		// For example, catching on with mode "managed" gives false, and the receiver is disabled.
		boolean enabled = catchNewNativeOutgoingCall.get() && !"managed".equals(callIntegrationMode.get());
		// The permission is requested only when the receiver is to be enabled and the caller asks
		// for it. The receiver is enabled whatever the outcome of the request.
		if (enabled && requestPermission && !AndroidUtil.checkPermission(Manifest.permission.PROCESS_OUTGOING_CALLS))
			Permission.fromStrings(Manifest.permission.PROCESS_OUTGOING_CALLS).request(null);

		Context context = AndroidUtil.getApplicationContext();
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, OutgoingCallReceiver.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * The "managed" call integration needs a system-managed phone account; without one the mode
	 * falls back to its default. The outgoing call handling follows the mode.
	 */
	public void ensureTelephonyComponentsInValidState() {
		// The mode is reset before the receiver is evaluated again, so the receiver follows the
		// fallback mode.
		if ("managed".equals(callIntegrationMode.get()) && TelecomUtil.findSystemManagedPhoneAccountHandle() == null)
			callIntegrationMode.reset();
		ensureOutgoingCallHandlingInValidState(false);
	}

	/**
	 * Handles the URL commands that are no tab: "exit" terminates the application.
	 *
	 * @return true if the command was recognized.
	 */
	public boolean handleUrlCommand(@NonNull String command) {
		if ("exit".equals(command)) {
			Application.terminator.execute();
			return true;
		}
		return false;
	}

	/**
	 * Runs an action button command on the call: an app:// command goes to the URL command
	 * processor, anything else ("dtmf:" prefix optional) is sent to the call as DTMF digits.
	 */
	public void executeDtmfCommand(@NonNull CallEvent call, @NonNull String command) {
		if (command.startsWith("app://")) {
			SoftphoneApplication.instance().getUrlCommandProcessor().processCommandUrl(command);
			return;
		}
		// "dtmf:123#" sends "123#", and "*9" is sent as it is. "dtmf:" alone leaves no digits, so
		// nothing is sent.
		String digits = command.startsWith("dtmf:") ? command.substring(5) : command;
		if (!digits.isEmpty())
			Instance.Calls.sendDtmf(call, digits);
	}

	@NonNull
	public QuickDialStorage getActionButtonStorage() {
		return mActionButtons;
	}
}
