/*
 * Receives content shared through the launching Intent, shows a preview of it, and on the send
 * button posts it as a message to every selected recipient. onCreate inflates the layout and calls
 * initControls. initControls wires the views, then loadIntentMedia maps the Intent's MIME type to
 * mMediaType and fills the image, video or text view. Only if the activity is not already
 * finishing are the contact numbers and stream keys from the extras turned into mEventStreams.
 * sendMessage then uses mMediaType, mImagePath, mIsVideo and that stream list, sends one message
 * per stream and finishes with RESULT_OK.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to preview media such as images, videos and text and allow user to send them as a message to the selected recipients.
 */
public class PreviewActivity extends SoftphoneActivity {
	public static final Log LOG = new Log(PreviewActivity.class);

	/**
	 * Intent extra keys, each holding an ArrayList of strings: raw contact numbers in one and
	 * stored stream keys in the other. Either may be absent.
	 */
	public static final String SELECTED_CONTACT_LIST = "SELECTED_CONTACT_LIST";
	public static final String SELECTED_STREAM_LIST = "SELECTED_STREAM_LIST";

	private ArrayList<String> mContactNumbers;
	private ArrayList<String> mMessageStreams;
	private VideoView mPreviewVideoView;
	private ImageView mPreviewImageView;
	/**
	 * Set to true only by showVideo when a video URI exists. It marks the attachment as video and
	 * lets onDestroy stop playback.
	 */
	private boolean mIsVideo = false;
	private Uri mImageUri;
	private Uri mVideoUri;
	/**
	 * Local path resolved from the image or the video URI, whichever was shared. A multimedia send
	 * is refused while it is empty.
	 */
	private String mImagePath;
	private MediaController mMediaController;
	private EditText mMessageView;
	private FloatingActionButton mSendButton;

	/**
	 * Filled once by setupEventStream. Each entry receives its own copy of the message.
	 */
	ArrayList<EventStream> mEventStreams = new ArrayList<>();
	/**
	 * Stays UNKNOWN when the Intent is rejected for lacking extras or a type; sendMessage then
	 * does nothing.
	 */
	private MediaType mMediaType = MediaType.UNKNOWN;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_layout);

		initControls();
	}

	private void initControls() {

		mPreviewImageView = findViewById(R.id.image_view);
		mPreviewVideoView = findViewById(R.id.video_view);
		mSendButton = findViewById(R.id.send_button);
		mMessageView = findViewById(R.id.edit_message_view);

		mSendButton.setOnClickListener(v -> {
			sendMessage();
		});

		// Must run before the recipients are read. loadIntentMedia calls finish when the intent,
		// its extras or its type is missing, and the isFinishing check skips stream setup in that
		// case.
		loadIntentMedia();
		if (isFinishing())
			return;

		mContactNumbers = getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST);
		mMessageStreams = getIntent().getStringArrayListExtra(SELECTED_STREAM_LIST);
		setupEventStream(mContactNumbers, mMessageStreams, Instance.Registration.getDefaultAccountId());
	}

	private void loadIntentMedia() {
		Intent intent = getIntent();

		if (intent == null) {
			LOG.warning("Null intent obtained.");
			finishActivity();
			return;
		}

		Bundle extras = intent.getExtras();

		if (extras == null) {
			LOG.warning("Intent does not contain extras!");
			finishActivity();
			return;
		}
		String intentType = intent.getType();
		if (TextUtils.isEmpty(intentType)) {
			LOG.warning("Intent does not contain type!");
			finishActivity();
			return;
		}
		// EXTRA_STREAM is read for every type, but only the image and video branches use it; TEXT
		// uses EXTRA_TEXT.
		Uri media = (Uri) extras.get(Intent.EXTRA_STREAM);
		String msg = extras.getString(Intent.EXTRA_TEXT, null);

		mMediaType = MediaType.fromMimeType(intentType);

		if (mMediaType == MediaType.IMAGE) {
			mImageUri = media;
			showImage();
		} else if (mMediaType == MediaType.VIDEO) {
			mVideoUri = media;
			showVideo();
		} else if (mMediaType == MediaType.TEXT) {
			mPreviewVideoView.setVisibility(View.GONE);
			mPreviewImageView.setVisibility(View.GONE);
			mMessageView.setText(msg);
		} else {
			// The activity stays open, but nothing is previewed and mImagePath stays null, so an
			// image, video or audio type cannot be sent.
			LOG.fail("Invalid type of media passed: " + intent.getType());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback is stopped only when a video was actually shown and is still running.
		if (mIsVideo && mPreviewVideoView != null && mPreviewVideoView.isPlaying())
			mPreviewVideoView.stopPlayback();
	}

	private void showVideo() {
		if (mVideoUri != null) {
			// getFilePath gets true here and false in showImage. The resolved path, not the URI,
			// is what later gets attached.
			mImagePath = MediaUtils.getFilePath(this, mVideoUri, true);
			mPreviewVideoView.setVisibility(View.VISIBLE);
			mPreviewImageView.setVisibility(View.GONE);
			mMediaController = new MediaController(this);
			mMediaController.setAnchorView(mPreviewVideoView);
			mPreviewVideoView.setVideoURI(mVideoUri);
			mPreviewVideoView.requestFocus();
			mPreviewVideoView.setMediaController(mMediaController);
			mMediaController.setVisibility(View.VISIBLE);
			mPreviewVideoView.setZOrderOnTop(true);

			mIsVideo = true;
			// Once prepared, the player is rewound to the first frame and a size listener is
			// registered.
			mPreviewVideoView.setOnPreparedListener(mediaPlayer -> onPrepared(mediaPlayer));
		}
	}

	private void showImage() {
		if (mImageUri != null) {
			mImagePath = MediaUtils.getFilePath(this, mImageUri, false);
			// If the bitmap cannot be decoded, the send button is disabled even though mImagePath
			// may already be set.
			Bitmap bitmap = MediaUtils.getBitmap(mImageUri);
			if (bitmap != null) {
				mPreviewImageView.setImageBitmap(bitmap);
				mSendButton.setEnabled(true);
				mPreviewVideoView.setVisibility(View.GONE);
				mIsVideo = false;
			} else
				mSendButton.setEnabled(false);
		}
	}

	private void onPrepared(MediaPlayer mediaPlayer) {
		mPreviewVideoView.seekTo(0);
		// Each size change re-attaches and re-anchors the controller so it stays aligned with the
		// resized view.
		mediaPlayer.setOnVideoSizeChangedListener((player, width, height) -> this.onVideoSizeChanged(player, width, height));
	}

	private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		mPreviewVideoView.setMediaController(mMediaController);
		mMediaController.setAnchorView(mPreviewVideoView);
	}

	@NonNull
	private String getMessage() {
		// Returns "" instead of null, so the TEXT check and both send paths always get a non-null
		// body.
		return TextUtils.isEmpty(mMessageView.getText()) ? "" : mMessageView.getText().toString();
	}

	private void sendMessage() {

		// Without recipients or a recognized type, pressing send does nothing and the activity
		// stays open.
		if (mEventStreams == null || mEventStreams.size() == 0 || mMediaType == MediaType.UNKNOWN)
			return;

		// Media types require a resolved path and TEXT requires non-empty text. A caption on media
		// may be empty.
		if ((isMultiMediaType() && TextUtils.isEmpty(mImagePath)) || (mMediaType == MediaType.TEXT && TextUtils.isEmpty(getMessage())))
			return;

		try {
			for (EventStream eventStream : mEventStreams) {
				if (isMultiMediaType())
					sendMessageWithAttachment(eventStream, getMessage(), mImagePath, mIsVideo);
				else
					sendMessageWithoutAttachment(eventStream, getMessage());
			}
		} catch (FileNotFoundException e) {
			// A missing file ends the loop, so streams not yet reached get no message. The
			// activity still finishes below.
			LOG.error(e);
		}

		finishActivity();
	}

	private void sendMessageWithoutAttachment(EventStream eventStream, String message) {
		if (eventStream == null)
			return;

		MessageEvent messageEvent = new MessageEvent();
		messageEvent.setStream(eventStream);
		messageEvent.setBody(message);
		MessageUtil.postMessage(messageEvent, eventStream);
	}

	private void finishActivity() {
		// The same RESULT_OK with an empty Intent is also set on the early exits from
		// loadIntentMedia.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void sendMessageWithAttachment(EventStream eventStream, String message, String imagePath, boolean video) throws FileNotFoundException {
		if (eventStream == null)
			return;
		// MediaUtils builds the event carrying the attachment, and the caption is then set as its
		// body.
		MessageEvent messageEvent = MediaUtils.getMessageWithAttachment(eventStream, message, imagePath, video);
		messageEvent.setBody(message);
		MessageUtil.postMessage(messageEvent, eventStream);
	}

	/**
	 * Builds the list of EventStreams from the selected contact numbers
	 * and the stored stream keys.
	 *
	 * @param contactList numbers of the selected contacts
	 * @param streamList  keys of the selected streams
	 * @param accountId   account the contact streams belong to
	 */
	private void setupEventStream(List<String> contactList, List<String> streamList, String accountId) {

		// Contact numbers become single-party streams under the default account; stored stream
		// keys that fail to load are skipped. A missing list adds nothing.
		if (contactList != null) {
			for (String streamName : contactList) {
				StreamParty party = getStreamParty(streamName, accountId);
				EventStream eventStream = EventStream.getSingle(party, true);
				mEventStreams.add(eventStream);
			}
		}
		if (streamList != null) {
			for (String streamKey : streamList) {

				EventStream eventStream = EventStream.load(streamKey);
				if (eventStream == null) {
					LOG.debug("Failed to load stream from streamKey!");
					continue;
				}
				mEventStreams.add(eventStream);
			}
		}
	}

	private StreamParty getStreamParty(String number, String accountId) {
		StreamParty party = new StreamParty();
		party.setCurrentTransportUri(number);
		// match may fill displayName from the account's contacts; when it does not, the raw number
		// is used as the name.
		party.match(accountId);
		if (TextUtils.isEmpty(party.displayName)) {
			party.displayName = number;
		}

		return party;
	}

	private boolean isMultiMediaType() {
		// These three types are sent with mImagePath as an attachment; every other type is sent as
		// text only.
		return mMediaType == MediaType.IMAGE || mMediaType == MediaType.VIDEO || mMediaType == MediaType.AUDIO;
	}
}
