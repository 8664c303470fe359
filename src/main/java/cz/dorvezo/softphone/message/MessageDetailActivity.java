/*
 * Shows one message stream as plain text and lets the user reply. The stream key comes from the
 * launching intent, read in onCreate and again in onNewIntent. Any change in the event history
 * redraws the whole text from a fresh query. Sending only posts the message and clears the field;
 * the text is redrawn later by onEventsChanged. The listener stays registered from onCreate to
 * onDestroy.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * A conversation: the messages of the stream named by the "streamKey" extra, oldest first, and a
 * field to reply. The extra "showKeyboard" opens the keyboard at once.
 */
public class MessageDetailActivity extends Activity implements Listeners.OnEventsChanged {

	@Nullable
	private EventStream mEventStream;
	private TextView mMessages;
	private EditText mReply;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		mMessages = new TextView(this);
		scroll.addView(mMessages);
		// Height 0 with weight 1 gives the scroll view all the space left by the reply field and
		// the button.
		layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		mReply = new EditText(this);
		layout.addView(mReply);
		Button send = new Button(this);
		send.setText(android.R.string.ok);
		send.setOnClickListener(v -> send());
		layout.addView(send);
		setContentView(layout);
		// Stays registered until onDestroy, so the text is rebuilt even while the screen is in the
		// background.
		Application.listeners.register(this);
		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent() calls then return the newest stream key.
		setIntent(intent);
		load(intent);
	}

	private void load(Intent intent) {
		String key = intent.getStringExtra("streamKey");
		mEventStream = key == null ? null : EventStream.load(key);
		// Only the extra's presence counts; its value is never read.
		if (intent.hasExtra("showKeyboard")) {
			mReply.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		showMessages();
	}

	private void showMessages() {
		StringBuilder text = new StringBuilder();
		if (mEventStream != null) {
			setTitle(MessageUtil.getChatName(mEventStream));
			EventQuery query = new EventQuery();
			query.eventType = MessageEvent.class;
			query.streamKey = mEventStream.key;
			Event[] events = Instance.Events.fetch(query).events;
			// Walks the fetch result from its last entry to its first, so the last event returned
			// becomes the top line.
			for (int i = events.length - 1; i >= 0; i--) {
				MessageEvent message = (MessageEvent) events[i];
				// Direction 1 is labelled with the remote name or address; every other direction
				// gets an arrow.
				String sender = message.getDirection() == 1 ? MessageUtil.getEventAddress(message) : "\u2192";
				text.append(sender).append(": ").append(MessageUtil.getMessageText(message)).append('\n');
			}
		}
		mMessages.setText(text);
	}

	private void send() {
		String body = mReply.getText().toString();
		// With no stream or an empty body nothing is sent, and the field keeps its text.
		if (mEventStream == null || TextUtils.isEmpty(body)) return;
		MessageEvent message = new MessageEvent();
		message.setBody(body);
		MessageUtil.postMessage(message, mEventStream);
		mReply.setText("");
	}

	@Override
	public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
		// runOnUiThread moves the redraw onto the UI thread, which view updates require. Every
		// change triggers a redraw, whichever stream it touched.
		runOnUiThread(this::showMessages);
	}

	@Override
	protected void onDestroy() {
		Application.listeners.unregister(this);
		super.onDestroy();
	}

	/**
	 * @return the conversation on screen, null when the stream is unknown
	 */
	@Nullable
	public EventStream getEventStream() {
		return mEventStream;
	}
}
