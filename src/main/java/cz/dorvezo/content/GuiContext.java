/*
 * A Preferences subclass holding the settings every GUI shares, reached through
 * Instance.preferences. Subclasses override onInitialized and eulaProcessed, and register attaches
 * one listener to each given key.
 */
package cz.dorvezo.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

/**
 * The GUI settings of the application: the preferences shared by every GUI, and the hooks the
 * application calls as it starts. The one instance is {@link Instance#preferences}.
 */
public class GuiContext extends Preferences {

	/** Tells about changes of the keys it was registered for. */
	public interface OnKeyChanged {
		void onKeyChanged(@NonNull Preferences.Key<?> key);
	}

	/** The user has agreed to the EULA. */
	public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed", false);

	/** Web callbacks are answered automatically. */
	public final Key<Boolean> webCallbackAutoAnswer = new Key<>("webCallbackAutoAnswer", false);

	/** Web views can be debugged remotely. */
	public final Key<Boolean> remoteDebugWebview = new Key<>("remoteDebugWebview", false);

	protected GuiContext(@Nullable Xml provisioning) {
		super(provisioning);
	}

	@NonNull
	public static GuiContext instance() {
		// The cast throws if Instance.preferences holds a Preferences of another type.
		return (GuiContext) Instance.preferences;
	}

	/**
	 * Called once the application has started with this context. Nothing to do here; the
	 * application's contexts extend it.
	 */
	public void onInitialized() {
	}

	/** Called when the user has agreed to the EULA: the accounts may register now. */
	public void eulaProcessed() {
		// Agreeing to the EULA updates every registration at once.
		Instance.Registration.updateAll();
	}

	/** Calls the listener whenever one of the keys changes. */
	public void register(@NonNull OnKeyChanged listener, @NonNull Preferences.Key<?>... keys) {
		for (Preferences.Key<?> key : keys)
			key.addListener(listener::onKeyChanged);
	}
}
