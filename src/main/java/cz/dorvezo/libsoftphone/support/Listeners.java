/*
 * Keeps registered listener objects and delivers each callback to those that implement its
 * interface, in order of registration. One object may implement several interfaces and then
 * receives each of those callbacks. Registration and the copy taken for dispatch are synchronized
 * on this object; the callbacks run outside the lock. getRingtone is the one callback that returns
 * a value, and here it returns null.
 */
package cz.dorvezo.libsoftphone.support;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The callbacks of the library. Installed with Instance.setObserver, it passes each callback to
 * the registered objects that implement its interface.
 */
public class Listeners {

	/** In the order they were registered. */
	private final Set<Any> mListeners = new LinkedHashSet<>();

	/**
	 * @return what to ring with for an incoming call: a Ringtone, a MediaPlayer, or null for the
	 * library's normal ring
	 */
	@Nullable
	public Object getRingtone(@NonNull CallEvent call) {
		// Always null here, which asks for the library's normal ring.
		return null;
	}

	/** Registering an object again changes nothing. */
	public synchronized void register(@NonNull Any listener) {
		// The set compares by equals, so registering again also keeps the object's first position.
		mListeners.add(listener);
	}

	public synchronized void unregister(@NonNull Any listener) {
		// Unregistering an object that was never registered changes nothing.
		mListeners.remove(listener);
	}

	/**
	 * Calls the action for each listener of that type. It works on a copy, so a listener may
	 * unregister itself from inside its callback.
	 */
	public <T extends Any> void forEach(@NonNull Class<T> type, @NonNull Consumer<T> action) {
		List<Any> listeners;
		// The copy is taken under the lock and the callbacks run without it, so a callback can
		// register or unregister without a ConcurrentModificationException. A listener added
		// during dispatch is first called on the next dispatch.
		synchronized (this) {
			listeners = new ArrayList<>(mListeners);
		}
		// isInstance picks the listeners of the asked type, e.g. an object implementing OnNewCall
		// and OnNewMessage gets both kinds of call.
		for (Any listener : listeners) if (type.isInstance(listener)) action.accept(type.cast(listener));
	}

	/** Marker type of everything register accepts. */
	public interface Any {}

	public interface OnCallStateChanged extends Any {
		void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state);
	}

	public interface OnCallRepositoryChanged extends Any {
		void onCallRepositoryChanged();
	}

	public interface OnNewCall extends Any {
		void onNewCall(@NonNull CallEvent event);
	}

	public interface OnNewMessage extends Any {
		void onNewMessage(@NonNull MessageEvent event);
	}

	public interface OnCertificateVerification extends Any {
		void onCertificateVerificationFailed(@NonNull String resource, @NonNull X509Certificate[] chain, @NonNull String pin);
	}

	public interface OnPushTestArrived extends Any {
		void onPushTestArrived(@Nullable String accountId);
	}

	public interface OnPushTestScheduled extends Any {
		void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result);
	}

	public interface OnRegistrationStateChanged extends Any {
		void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state);
	}

	public interface OnVoicemail extends Any {
		void onVoicemail(@Nullable String accountId, @Nullable Voicemail.Record record);
	}

	public interface OnEventsChanged extends Any {
		void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams);
	}

	public interface OnContactsChanged extends Any {
		void onContactsChanged(@NonNull ContactSource source);
	}

	public interface OnNetworkChangeDetected extends Any {
		@MainThread
		void onNetworkChangeDetected(@NonNull Network network);
	}

	public interface OnCallThroughResult extends Any {
		boolean onCallThroughResult(@NonNull CallEvent call, @NonNull PeerAddress callee);
	}
}
