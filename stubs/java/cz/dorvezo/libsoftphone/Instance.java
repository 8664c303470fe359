/*
 * Stand-in for libsoftphone, the native SIP/media engine of the app, which cannot be had here.
 * It is a small engine kept in memory in plain Java, with only the calls the app makes on it.
 * There is no network: the remote side (peers, servers, pushes) is played through Instance.Remote
 * and reaches the app only through the Listeners installed by setObserver.
 */
package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facade of the library. {@link #setContext} reads the provisioning XML:
 * <pre>
 * &lt;provisioning&gt;
 *   &lt;settings&gt;  Preferences.Key defaults by key name, and &lt;addressBook&gt;0&lt;/addressBook&gt; to drop that source
 *   &lt;account&gt;   any number; the first enabled one is the default. Children: id (required), title,
 *               enabled (0 disables), selector (the "s" of its pushes), video, dnd, smartContacts
 *               (1/0), and any other value read through AccountXml.getString
 *   &lt;dialActions&gt;&lt;dialAction&gt;&lt;id/&gt;&lt;displayName/&gt;&lt;rewriting&gt;rules&lt;/rewriting&gt;&lt;/dialAction&gt;...
 * </pre>
 * Callbacks run on the thread of the call that causes them.
 */
public final class Instance {

	/** The settings; null until the context is created. */
	public static Preferences preferences;
	/** Non-null once the library is loaded. */
	public static Object library;

	private static Listeners sObserver = new Listeners();
	private static Xml sSettings;
	private static long sLastId;
	private static boolean sTerminating;
	private static Runnable sTermination;

	private Instance() {}

	public static void loadLibrary(Context context) {
		// Nothing native is loaded here. The application context only marks the library as
		// present.
		library = context.getApplicationContext();
	}

	/** Takes the settings object and loads the accounts and dial actions of the provisioning. */
	public static void setContext(Preferences preferences, Xml provisioning) {
		Instance.preferences = preferences;
		sSettings = provisioning == null ? null : provisioning.getChild("settings");
		Storage.DialAction.sProvisioned = provisioning == null ? null : provisioning.getChild("dialActions");
		// A new context starts the engine afresh; the app is told of the registrations that end.
		Registration.sAccounts.clear();
		for (String accountId : new ArrayList<>(Registration.sStates.keySet())) Registration.setState(accountId, RegistrationState.None);
		Calls.sCalls.clear();
		Calls.sActive = null;
		Events.sEvents.clear();
		Events.sStreams.clear();
		Contacts.sContacts.clear();
		Remote.nextTransients.clear();
		sTerminating = false;
		if (provisioning != null) for (Xml child : provisioning.getChildren())
			if (child.getName().equals("account") && child.getChildValue("id") != null) Registration.sAccounts.add(new AccountXml(child));
	}

	public static void setObserver(Listeners listeners) {
		sObserver = listeners;
	}

	/**
	 * Hangs up the live calls, unregisters the accounts and posts onTerminated to the main
	 * thread. Null cancels a termination that has not finished and registers again.
	 */
	public static void terminate(Runnable onTerminated) {
		if (onTerminated == null) {
			if (sTermination == null) return;
			AndroidUtil.handler.removeCallbacks(sTermination);
			sTermination = null;
			sTerminating = false;
			Registration.updateAll();
			return;
		}
		sTerminating = true;
		for (Calls.Record record : new ArrayList<>(Calls.sCalls.values())) Calls.change(record, Call.State.Terminated);
		for (AccountXml account : Registration.sAccounts) Registration.setState(account.getString("id"), RegistrationState.None);
		sTermination = () -> {
			sTermination = null;
			onTerminated.run();
		};
		AndroidUtil.handler.post(sTermination);
	}

	private static SharedPreferences store() {
		return AndroidUtil.getApplicationContext().getSharedPreferences("libsoftphone", Context.MODE_PRIVATE);
	}

	/** The party of an address, matched to the contacts. */
	private static StreamParty party(String accountId, String uri, String displayName) {
		StreamParty party = new StreamParty();
		party.displayName = displayName;
		party.setCurrentTransportUri(uri);
		party.match(accountId);
		return party;
	}

	/** The library counts the missed calls the user has not seen (Preferences.missedCount). */
	private static void countMissed() {
		if (preferences != null) preferences.missedCount.set(preferences.missedCount.get() + 1);
	}

	private static RemoteUser user(StreamParty party) {
		return new RemoteUser(party.displayName, party.getCurrentTransportUri(), party.contactId);
	}

	/** The lifecycle state of the app as the library sees it, lowest first. */
	public enum State {
		/**
		 * The state is only stored here. Moving to Background or Active changes no registration
		 * and no call.
		 */
		None, Background, Inactive, Active;

		private static State sCurrent = None;

		public boolean is(State state) {
			return this == state;
		}

		public static State get() {
			return sCurrent;
		}

		public static void update(State state) {
			sCurrent = state;
		}

		public static boolean isTerminating() {
			return sTerminating;
		}
	}

	public static final class Registration {
		private static final List<AccountXml> sAccounts = new ArrayList<>();
		private static final Map<String, RegistrationState> sStates = new HashMap<>();

		private static String id(int index) {
			return sAccounts.get(index).getString("id");
		}

		private static boolean isEnabled(int index) {
			return !"0".equals(sAccounts.get(index).getString("enabled"));
		}

		static void setState(String accountId, RegistrationState state) {
			if (getRegistrationState(accountId) == state) return;
			sStates.put(accountId, state);
			sObserver.forEach(Listeners.OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(accountId, state));
		}

		/** Enabled accounts that are not registered start registering; disabled ones stop. */
		public static void updateAll() {
			// Registering only moves an account to InProgress here. No account reaches Registered
			// until Remote.registration sets that state.
			for (int i = 0; i < sAccounts.size() && !sTerminating; i++) {
				RegistrationState state = getRegistrationState(i);
				if (!isEnabled(i)) setState(id(i), RegistrationState.None);
				else if (state == RegistrationState.None || state == RegistrationState.Error) setState(id(i), RegistrationState.InProgress);
			}
		}

		public static AccountXml getAccount(String accountId) {
			int index = getAccountIndex(accountId);
			return index < 0 ? null : sAccounts.get(index);
		}

		public static int getAccountCount() {
			return sAccounts.size();
		}

		/** @return the account at the index, 0 to getAccountCount() - 1 */
		public static AccountXml getAccount(int accountIndex) {
			return sAccounts.get(accountIndex);
		}

		public static int[] getEnabledAccountIndexes() {
			int[] indexes = new int[sAccounts.size()];
			int count = 0;
			for (int i = 0; i < sAccounts.size(); i++) if (isEnabled(i)) indexes[count++] = i;
			return Arrays.copyOf(indexes, count);
		}

		public static String getDefaultAccountId() {
			for (int i = 0; i < sAccounts.size(); i++) if (isEnabled(i)) return id(i);
			return null;
		}

		public static AccountXml getDefaultAccount() {
			return getAccount(getDefaultAccountId());
		}

		/** @return -1 for an unknown account */
		public static int getAccountIndex(String accountId) {
			for (int i = 0; i < sAccounts.size(); i++) if (id(i).equals(accountId)) return i;
			return -1;
		}

		public static RegistrationState getRegistrationState(int accountIndex) {
			return accountIndex < 0 || accountIndex >= sAccounts.size() ? RegistrationState.None : getRegistrationState(id(accountIndex));
		}

		public static RegistrationState getRegistrationState(String accountId) {
			RegistrationState state = sStates.get(accountId);
			return state == null ? RegistrationState.None : state;
		}

		/** The stand-in has no localized account validators, so there is nothing to reload. */
		public static void loadValidatorsForAllAccounts() {
		}

		public static boolean readyForVideo(String accountId) {
			AccountXml account = getAccount(accountId);
			return account != null && !"0".equals(account.getString("video")) && getRegistrationState(accountId) == RegistrationState.Registered;
		}

		public static boolean isDndActive(String accountId) {
			AccountXml account = getAccount(accountId);
			return account != null && "1".equals(account.getString("dnd"));
		}

		public static String getAccountIdForSelector(String selector) {
			for (int i = 0; i < sAccounts.size(); i++) if (selector.equals(sAccounts.get(i).getString("selector"))) return id(i);
			return null;
		}
	}

	/**
	 * The call repository. Each call is in one conference; the calls carrying audio are the
	 * established, not held ones of the active conference (of any while none is active).
	 */
	public static final class Calls {

		static final class Record {
			final CallEvent event;
			final boolean offersVideo;
			Call.State state = Call.State.IncomingRinging;
			String conference = Conferences.generate("conf");
			boolean held;
			/**
			 * Every call starts with payload 0 here, until Remote.setPayload changes it.
			 */
			String payload = "0";
			long answered;
			Object ring;
			/** The DTMF digits sent on the call, as the peer got them. */
			final StringBuilder dtmf = new StringBuilder();

			Record(CallEvent event, boolean offersVideo) {
				this.event = event;
				this.offersVideo = offersVideo;
			}
		}

		/** In the order the calls came. */
		static final Map<Long, Record> sCalls = new LinkedHashMap<>();
		private static String sActive;

		private static Record record(CallEvent call) {
			return sCalls.get(call.getEventId());
		}

		private static void repositoryChanged() {
			sObserver.forEach(Listeners.OnCallRepositoryChanged.class, Listeners.OnCallRepositoryChanged::onCallRepositoryChanged);
		}

		/** Moves a live call to the state; an ending call gets its result (see CallEvent). */
		static void change(Record record, Call.State state) {
			if (record.state == state || record.state.isTerminal()) return;
			record.state = state;
			if (state == Call.State.Established) record.answered = System.currentTimeMillis();
			if (state != Call.State.IncomingRinging) {
				if (record.ring instanceof Ringtone) ((Ringtone) record.ring).stop();
				if (record.ring instanceof MediaPlayer) ((MediaPlayer) record.ring).release();
				record.ring = null;
			}
			if (state.isTerminal()) {
				int result = record.answered != 0 || state == Call.State.IncomingAnsweredElsewhere ? 1
						: state == Call.State.IncomingMissed ? 2
						: state == Call.State.IncomingRejected || state == Call.State.IncomingForwarded ? 3 : 4;
				record.event.setResult(result, record.answered == 0 ? 0 : (int) ((System.currentTimeMillis() - record.answered) / 1000));
				if (preferences != null) preferences.totalCallCount.set(preferences.totalCallCount.get() + 1);
				if (result == 2) countMissed();
			}
			sObserver.forEach(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(record.event, state));
			if (state.isTerminal()) Events.changed();
			repositoryChanged();
		}

		/** @return the call's state; Terminated once it has left the repository */
		public static Call.State getState(CallEvent call) {
			Record record = record(call);
			return record == null ? Call.State.Terminated : record.state;
		}

		public static void close(CallEvent call) {
			if (sCalls.remove(call.getEventId()) != null) repositoryChanged();
		}

		/** Stops ringing for an incoming call, which stays unanswered. */
		public static void ignoreIncoming(CallEvent call) {
			Record record = record(call);
			if (record != null && (record.state == Call.State.IncomingTrying || record.state == Call.State.IncomingRinging))
				change(record, Call.State.IncomingIgnored);
		}

		/**
		 * Holding only flips the flag and refreshes the repository here. No OnCallStateChanged
		 * goes out and the peer is never asked.
		 */
		public static void setHeld(CallEvent call, boolean held) {
			Record record = record(call);
			if (record == null || record.state.isTerminal() || record.held == held) return;
			record.held = held;
			repositoryChanged();
		}

		public static Call.HoldStates isHeld(CallEvent call) {
			Record record = record(call);
			return new Call.HoldStates(record != null && record.held ? Call.HoldState.Held : Call.HoldState.None);
		}

		public static boolean offersIncomingVideo(CallEvent call) {
			Record record = record(call);
			return record != null && record.offersVideo;
		}

		public static Call.MediaStatus getMediaStatus(CallEvent call) {
			Record record = record(call);
			boolean active = record != null && record.state == Call.State.Established && !record.held
					&& (sActive == null || sActive.equals(record.conference) || Conferences.getCalls(sActive).length == 0);
			String payload = active ? record.payload : "";
			// Audio is reported as on in both directions at once, with the same payload. Mute or
			// one-way media never shows here.
			return new Call.MediaStatus(new Call.MediaStatus.Audio(active, active, payload, payload));
		}

		/** @return the milliseconds since the call was answered; 0 while it is not */
		public static long getEstablishedDuration(CallEvent call) {
			Record record = record(call);
			return record == null || record.answered == 0 ? 0 : System.currentTimeMillis() - record.answered;
		}

		public static int getNonTerminalCount() {
			int count = 0;
			for (Record record : sCalls.values()) if (!record.state.isTerminal()) count++;
			return count;
		}

		/** Answers a ringing call and makes its conference the active one. */
		public static void answerIncoming(CallEvent call, Call.DesiredMedia media) {
			// The desired media is ignored here, so answering with video changes nothing in the
			// record.
			Record record = record(call);
			if (record == null || record.state != Call.State.IncomingTrying && record.state != Call.State.IncomingRinging
					&& record.state != Call.State.IncomingIgnored) return;
			sActive = record.conference;
			change(record, Call.State.Established);
		}

		/** Ends a live call: a ringing incoming one is rejected, any other is terminated. */
		public static void hangup(CallEvent call) {
			Record record = record(call);
			if (record == null || record.state.isTerminal()) return;
			boolean ringing = record.state == Call.State.IncomingTrying || record.state == Call.State.IncomingRinging
					|| record.state == Call.State.IncomingIgnored;
			change(record, ringing ? Call.State.IncomingRejected : Call.State.Terminated);
		}

		/** Sends DTMF digits (0-9, *, #, A-D) on an established call; other characters are dropped. */
		public static void sendDtmf(CallEvent call, String digits) {
			Record record = record(call);
			// The digits go only into the record, where Remote.dtmf reads them. No tone is played
			// or sent.
			if (record != null && record.state == Call.State.Established) record.dtmf.append(digits.replaceAll("[^0-9*#A-D]", ""));
		}

		public static final class Conferences {

			public static String[] list() {
				Set<String> conferences = new LinkedHashSet<>();
				for (Record record : sCalls.values()) conferences.add(record.conference);
				return conferences.toArray(new String[0]);
			}

			/** @return the conferences of the group, which is named by its conference id */
			public static String[] list(String groupId) {
				return getCalls(groupId).length == 0 ? new String[0] : new String[]{groupId};
			}

			public static CallEvent[] getCalls(String conference) {
				List<CallEvent> calls = new ArrayList<>();
				for (Record record : sCalls.values()) if (record.conference.equals(conference)) calls.add(record.event);
				return calls.toArray(new CallEvent[0]);
			}

			public static int count() {
				return list().length;
			}

			/** @return the call's conference, or "" if the call has left the repository */
			public static String get(CallEvent call) {
				Record record = record(call);
				return record == null ? "" : record.conference;
			}

			public static int getSize(CallEvent call) {
				return getCalls(get(call)).length;
			}

			public static void setActive(String conference) {
				sActive = conference;
			}

			/** @return a new conference id; the conference exists once a call moves in */
			public static String generate(String prefix) {
				return prefix + ++sLastId;
			}

			public static void move(CallEvent call, String conference) {
				Record record = record(call);
				if (record == null || record.conference.equals(conference)) return;
				record.conference = conference;
				repositoryChanged();
			}

			/** Moves the call into a conference of its own; activate is unused (the app passes false). */
			public static void split(CallEvent call, boolean activate) {
				if (getSize(call) > 1) move(call, generate("conf"));
			}

			/** Connects the parties of both calls with each other; both calls end here. */
			public static void attendedTransfer(CallEvent newCall, CallEvent other) {
				Record first = record(newCall), second = record(other);
				if (first == null || second == null || first.state.isTerminal() || second.state.isTerminal()) return;
				change(first, Call.State.Terminated);
				change(second, Call.State.Terminated);
			}
		}
	}

	/** The event history: calls and messages in streams. */
	public static final class Events {
		/** Oldest first. */
		private static final List<Event> sEvents = new ArrayList<>();
		private static final Map<String, EventStream> sStreams = new LinkedHashMap<>();

		static void changed() {
			// Every change is reported with empty ChangedEvents and ChangedStreams. Listeners
			// learn only that something changed and must fetch again.
			sObserver.forEach(Listeners.OnEventsChanged.class, l -> l.onEventsChanged(new ChangedEvents(), new ChangedStreams()));
		}

		/** Sends an outgoing message into its stream: it joins the history and the app is told. */
		public static void post(MessageEvent message) {
			sEvents.add(message);
			changed();
		}

		/** Marks the stream's events read: its last-seen time becomes that of its newest event. */
		public static void markSeen(String streamKey) {
			EventStream stream = sStreams.get(streamKey);
			if (stream == null) return;
			for (int i = sEvents.size() - 1; i >= 0; i--) {
				if (streamKey.equals(sEvents.get(i).getStreamKey())) {
					stream.setLastSeenTimestamp(sEvents.get(i).getTimestamp());
					changed();
					return;
				}
			}
		}

		/** @return the stream of that key; if there is none, a new one when create is true, else null */
		public static EventStream getStream(String key, boolean create) {
			EventStream stream = sStreams.get(key);
			if (stream == null && create) sStreams.put(key, stream = new EventStream(key));
			return stream;
		}

		/** @return all streams, the one with the newest event first */
		public static EventFetchResult fetch(StreamQuery query) {
			// The query is ignored here: every known stream comes back, and no events.
			Set<EventStream> streams = new LinkedHashSet<>();
			for (int i = sEvents.size() - 1; i >= 0; i--) streams.add(sEvents.get(i).getStream());
			streams.addAll(sStreams.values());
			return new EventFetchResult(new Event[0], streams.toArray(new EventStream[0]));
		}

		public static EventFetchResult fetch(EventQuery query) {
			return fetch(query, new EventPaging());
		}

		/** @return the matching events, newest first */
		public static EventFetchResult fetch(EventQuery query, EventPaging paging) {
			List<Event> events = new ArrayList<>();
			// Only paging.limit is honored, and a limit of 0 or less means no limit.
			for (int i = sEvents.size() - 1; i >= 0 && (paging.limit <= 0 || events.size() < paging.limit); i--)
				if (matches(query, sEvents.get(i))) events.add(sEvents.get(i));
			return new EventFetchResult(events.toArray(new Event[0]), new EventStream[0]);
		}

		private static boolean inMask(int mask, int value) {
			return mask == 0 || value > 0 && (mask & (1 << (value - 1))) != 0;
		}

		private static boolean matches(EventQuery query, Event event) {
			int results = query instanceof CallEventQuery ? ((CallEventQuery) query).resultMask : 0;
			return (query.eventType == null || query.eventType.isInstance(event))
					&& inMask(query.directionMask, event.getDirection())
					&& (results == 0 || event instanceof CallEvent && inMask(results, ((CallEvent) event).getResult()))
					&& (query.streamKey == null || (query.streamKey.equals(StreamQuery.legacyCallHistoryStreamKey())
							? event instanceof CallEvent : query.streamKey.equals(event.getStreamKey())))
					&& (query.newerThan == null || event.getTimestamp().toMicroseconds() > query.newerThan.toMicroseconds());
		}
	}

	/**
	 * Contacts are {@code <contact>} records with children id, source, displayName, ringtone,
	 * photo and any number of entry (a number or URI). Address book ids are the system ids.
	 */
	public static final class Contacts {
		private static final String SMART = "smart";
		private static final List<Xml> sContacts = new ArrayList<>();

		public static Xml get(ContactId id) {
			for (Xml contact : sContacts) if (id.id.equals(contact.getChildValue("id"))) return contact;
			return null;
		}

		/** @return the address book (unless provisioning drops it) and the sources of the other contacts */
		public static ContactSource[] getSources() {
			Set<ContactSource> sources = new LinkedHashSet<>();
			if (sSettings == null || !"0".equals(sSettings.getChildValue("addressBook"))) sources.add(ContactSource.ADDRESS_BOOK);
			for (Xml contact : sContacts) if (!SMART.equals(contact.getChildValue("source"))) sources.add(ContactSource.from(contact.getChildValue("source")));
			return sources.toArray(new ContactSource[0]);
		}

		private static String name(Xml contact) {
			return String.valueOf(contact.getChildValue("displayName"));
		}

		private static List<Xml> select(ContactSource source, ContactQuery query) {
			List<Xml> contacts = new ArrayList<>();
			for (Xml contact : sContacts)
				if (source.value.equals(contact.getChildValue("source"))
						&& (query == null || query.ids == null || Arrays.asList(query.ids).contains(contact.getChildValue("id")))
						&& (query == null || !query.onlyWithPhoneNumbers || contact.getChild("entry") != null))
					contacts.add(contact);
			return contacts;
		}

		public static int getCount(ContactSource source, ContactQuery query) {
			return select(source, query).size();
		}

		public static ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query, int offset, int count) {
			List<Xml> contacts = select(source, query);
			Collections.sort(contacts, Comparator.comparing(Contacts::name, String.CASE_INSENSITIVE_ORDER));
			int from = Math.min(offset, contacts.size());
			return new ContactIterator(contacts.subList(from, Math.min(from + count, contacts.size())));
		}

		/**
		 * Searches the fields source, displayName and contactEntries (the entries and their user parts).
		 *
		 * @param limit  most matches; 0 means all
		 * @param ranked unused: names starting with the text always come first, then by name
		 */
		public static IndexMatch[] search(IndexQuery query, int limit, boolean ranked, String text) {
			List<Xml> found = new ArrayList<>();
			for (Xml contact : sContacts) {
				Map<String, List<String>> document = new HashMap<>();
				document.put("source", Collections.singletonList(String.valueOf(contact.getChildValue("source"))));
				document.put("displayName", Collections.singletonList(name(contact)));
				List<String> entries = new ArrayList<>();
				for (Xml child : contact.getChildren())
					if (child.getName().equals("entry") && child.getValue() != null) Collections.addAll(entries, child.getValue(), StreamParty.userPart(child.getValue()));
				document.put("contactEntries", entries);
				if (query.matches(document)) found.add(contact);
			}
			Collections.sort(found, Comparator.<Xml, Boolean>comparing(c -> !name(c).toLowerCase().startsWith(text.toLowerCase()))
					.thenComparing(Contacts::name, String.CASE_INSENSITIVE_ORDER));
			List<IndexMatch> matches = new ArrayList<>();
			for (Xml contact : found.subList(0, limit > 0 ? Math.min(limit, found.size()) : found.size()))
				matches.add(new IndexMatch(new ContactId(contact.getChildValue("id"))));
			return matches.toArray(new IndexMatch[0]);
		}

		/** Reads the system address book again when it may; other sources have no server here. */
		public static void sync(ContactSource source) {
			if (!ContactSource.ADDRESS_BOOK.equals(source) || !AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS)) return;
			Map<String, Xml> read = new LinkedHashMap<>();
			try (Cursor cursor = AndroidUtil.getApplicationContext().getContentResolver().query(Phone.CONTENT_URI,
					new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CUSTOM_RINGTONE}, null, null, null)) {
				while (cursor != null && cursor.moveToNext()) {
					Xml contact = read.get(cursor.getString(0));
					if (contact == null) read.put(cursor.getString(0), contact = new Xml("contact").setChildValue("id", cursor.getString(0))
							.setChildValue("source", source.value).setChildValue("displayName", cursor.getString(1)).setChildValue("ringtone", cursor.getString(3)));
					if (cursor.getString(2) != null) contact.addChild(new Xml("entry")).setValue(cursor.getString(2));
				}
			}
			sContacts.removeAll(select(source, null));
			sContacts.addAll(read.values());
			sObserver.forEach(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source));
		}

		/** Smart contacts: the contacts of source "smart"; on when an account has smartContacts 1. */
		public static final class Smart {
			public static boolean isEnabled() {
				for (AccountXml account : Registration.sAccounts) if ("1".equals(account.getString("smartContacts"))) return true;
				return false;
			}

			public static Xml find(String remoteUri) {
				for (Xml contact : list())
					for (Xml child : contact.getChildren())
						if (child.getName().equals("entry") && (remoteUri.equals(child.getValue()) || StreamParty.userPart(remoteUri).equals(child.getValue())))
							return contact;
				return null;
			}

			public static Xml[] list() {
				return select(ContactSource.from(SMART), null).toArray(new Xml[0]);
			}
		}
	}

	public static final class Notifications {
		/** Channel of the library's status notification. */
		public static final String CHANNEL_ID = "status";

		/** Shows the notification as the library's status notification. */
		public static void update(Notification notification) {
			NotificationManager manager = (NotificationManager) AndroidUtil.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_LOW));
			// Every status notification uses id 1, so each update replaces the one before it.
			manager.notify(1, notification);
		}

		public static final class Push {
			/** A new push token (FCM): the accounts register again. */
			public static void register(String token) {
				// The token is neither kept nor sent anywhere here. Only the registrations
				// restart, and only accounts in None or Error move at all.
				Registration.updateAll();
			}

			/**
			 * Handles a push, {@code <pushMessage>} with a child per field; "s" selects the
			 * account. Alert "incoming_call_missed" records a missed call from "c"; type
			 * "pushTest" is a test push; any other push wakes the registrations up to take what
			 * waits on the server.
			 */
			public static void handle(Xml push) {
				String selector = push.getChildValue("s");
				String accountId = selector == null ? null : Registration.getAccountIdForSelector(selector);
				if ("incoming_call_missed".equals(push.getChildValue("alert"))) {
					StreamParty party = party(accountId, String.valueOf(push.getChildValue("c")), null);
					// The missed call is always recorded as type 1 (SIP) and direction 1, whatever
					// else the push carries.
					CallEvent call = new CallEvent(++sLastId, accountId, EventStream.getSingle(party, true), 1, 1, null, user(party));
					call.setResult(2, 0);
					Events.sEvents.add(call);
					countMissed();
					Events.changed();
				} else if ("pushTest".equals(push.getChildValue("type"))) {
					sObserver.forEach(Listeners.OnPushTestArrived.class, l -> l.onPushTestArrived(accountId));
				} else {
					Registration.updateAll();
				}
			}
		}
	}

	/** Private values of the library, kept across restarts. */
	public static final class Settings {
		public static String getPrivateValue(String hive, String key) {
			return store().getString(hive + "/" + key, null);
		}

		public static void setPrivateValue(String hive, String key, String value) {
			store().edit().putString(hive + "/" + key, value).apply();
		}
	}

	public static final class Storage {
		/** Dial actions: the saved list, or the provisioned one until something is saved. */
		public static final class DialAction {
			static Xml sProvisioned;

			private static List<Xml> items() {
				String saved = store().getString("dialActions", null);
				Xml list = saved == null ? sProvisioned : Xml.parse(new ByteArrayInputStream(saved.getBytes(StandardCharsets.UTF_8)));
				return list == null ? new ArrayList<>() : list.getChildren();
			}

			public static DialActionItem getActionItem(int index) {
				return new DialActionItem(items().get(index));
			}

			/** Replaces the item with the same id in its place, or adds it. @return false if it could not be stored */
			public static boolean saveActionItem(DialActionItem item) {
				Xml list = new Xml("dialActions");
				String id = item.getXml().getChildValue("id");
				boolean replaced = false;
				for (Xml old : items()) {
					boolean same = id != null && id.equals(old.getChildValue("id"));
					list.addChild(same ? item.getXml() : old);
					replaced |= same;
				}
				if (!replaced) list.addChild(item.getXml());
				return store().edit().putString("dialActions", list.toString()).commit();
			}
		}
	}

	public static final class Network {
		public static final class Certificates {
			/** Trusts the certificate with that pin for the resource from now on. */
			public static void addException(String resource, String pin) {
				store().edit().putString("certificate/" + resource, pin).apply();
			}
		}
	}

	/**
	 * The remote side, for tests and the start example: what peers, servers and the network do.
	 * It reaches the app through the installed Listeners only.
	 */
	public static final class Remote {

		/**
		 * Values the library attaches for this session (Event.transients) to the next call or
		 * message that arrives, e.g. notifyUser false or readElsewhere true; then emptied.
		 */
		public static final Map<String, Object> nextTransients = new HashMap<>();

		/**
		 * A peer calls the account; beyond maxNumberOfConcurrentCalls the call is refused and
		 * only recorded as missed.
		 *
		 * @param type       0 cellular, 1 SIP
		 * @param attributes name, value, name, value... (headers such as "Diversion")
		 */
		public static CallEvent incomingCall(String accountId, int type, String remoteUri, String displayName, boolean video, String... attributes) {
			Map<String, String> headers = new HashMap<>();
			for (int i = 0; i + 1 < attributes.length; i += 2) headers.put(attributes[i], attributes[i + 1]);
			StreamParty party = party(accountId, remoteUri, displayName);
			CallEvent call = new CallEvent(++sLastId, accountId, EventStream.getSingle(party, true), 1, type, headers, user(party));
			call.transients.putAll(nextTransients);
			nextTransients.clear();
			Events.sEvents.add(call);
			int max = preferences == null ? 0 : preferences.maxNumberOfConcurrentCalls.get();
			if (max > 0 && Calls.getNonTerminalCount() >= max) {
				call.setResult(2, 0);
				countMissed();
				Events.changed();
				return call;
			}
			Calls.Record record = new Calls.Record(call, video);
			Calls.sCalls.put(call.getEventId(), record);
			sObserver.forEach(Listeners.OnNewCall.class, l -> l.onNewCall(call));
			// The app's ringtone, else the system's default one.
			Object ring = sObserver.getRingtone(call);
			if (ring == null) ring = RingtoneManager.getRingtone(AndroidUtil.getApplicationContext(), android.provider.Settings.System.DEFAULT_RINGTONE_URI);
			try {
				if (ring instanceof Ringtone) ((Ringtone) ring).play();
				if (ring instanceof MediaPlayer) {
					((MediaPlayer) ring).setLooping(true);
					((MediaPlayer) ring).start();
				}
				record.ring = ring;
			} catch (RuntimeException e) {
				// A device that cannot play still gets the call.
				android.util.Log.w("Instance", "Cannot ring: " + e);
			}
			sObserver.forEach(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(call, Call.State.IncomingRinging));
			Calls.repositoryChanged();
			return call;
		}

		/** The peer or the server changes the call's state, e.g. hangs up (Terminated). */
		public static void setState(CallEvent call, Call.State state) {
			Calls.Record record = Calls.record(call);
			if (record != null) Calls.change(record, state);
		}

		/**
		 * The RTP payload number the call's audio is negotiated to, as the engine numbers the
		 * codecs: 0 PCMU (the first), 8 PCMA, 9 G.722, 96 Opus, 97 AMR-WB.
		 */
		public static void setPayload(CallEvent call, String payloadNumber) {
			Calls.Record record = Calls.record(call);
			if (record != null) record.payload = payloadNumber;
		}

		/** @return the DTMF digits the peer has got on the call so far */
		public static String dtmf(CallEvent call) {
			Calls.Record record = Calls.record(call);
			return record == null ? "" : record.dtmf.toString();
		}

		public static MessageEvent message(String accountId, String remoteUri, String displayName, String body) {
			StreamParty party = party(accountId, remoteUri, displayName);
			MessageEvent message = new MessageEvent(++sLastId, accountId, EventStream.getSingle(party, true), 1, null, body, user(party));
			message.transients.putAll(nextTransients);
			nextTransients.clear();
			Events.sEvents.add(message);
			sObserver.forEach(Listeners.OnNewMessage.class, l -> l.onNewMessage(message));
			Events.changed();
			return message;
		}

		/** A setting of the conversation changes (kept on the server), e.g. "notify" "0" mutes it; "avatar" is a group's picture file. */
		public static void streamAttribute(String streamKey, String name, String value) {
			// No listener is told of the change here. The app sees the attribute only when it
			// reads the stream again.
			Events.getStream(streamKey, true).setAttribute(name, value);
		}

		public static void voicemail(String accountId, Voicemail.Record record) {
			sObserver.forEach(Listeners.OnVoicemail.class, l -> l.onVoicemail(accountId, record));
		}

		public static void registration(String accountId, RegistrationState state) {
			Registration.setState(accountId, state);
		}

		/** The server answers a request for a test push; on Success the push follows (Push.handle, type "pushTest"). */
		public static void pushTest(String accountId, PushTestScheduleResult result) {
			sObserver.forEach(Listeners.OnPushTestScheduled.class, l -> l.onPushTestScheduled(accountId, result));
		}

		/** A contact source of the server (or "smart") gets a contact with these entries. */
		public static ContactId addContact(ContactSource source, String displayName, String... entries) {
			String id = source.value + ":" + ++sLastId;
			Xml contact = new Xml("contact").setChildValue("id", id).setChildValue("source", source.value).setChildValue("displayName", displayName);
			for (String entry : entries) contact.addChild(new Xml("entry")).setValue(entry);
			Contacts.sContacts.add(contact);
			sObserver.forEach(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source));
			return new ContactId(id);
		}

		/** A server shows its certificate. @return true if an exception trusts that pin; else the app is told */
		public static boolean certificate(String resource, X509Certificate[] chain, String pin) {
			// Only the pin is compared here. The chain is never checked and only goes on to the
			// listeners.
			if (pin.equals(store().getString("certificate/" + resource, null))) return true;
			sObserver.forEach(Listeners.OnCertificateVerification.class, l -> l.onCertificateVerificationFailed(resource, chain, pin));
			return false;
		}
	}
}
