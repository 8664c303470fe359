/*
 * Holds one conversation's part of a bundled message notification. The inbox style is kept by
 * reference, so lines added through getStyle() change the same style object.
 */
package cz.dorvezo.softphone.message.data;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * One conversation of a bundled message notification: its inbox lines, title, last text,
 * avatar and how many unread messages it holds.
 */
public class NotificationGroup {
	private final NotificationCompat.InboxStyle mStyle;
	private final String mTitle;
	private final String mText;
	private final String mStreamKey;
	private final Bitmap mAvatar;
	/**
	 * Starts at 1 for the message that created the group.
	 */
	private int mCount = 1;

	public NotificationGroup(NotificationCompat.InboxStyle style, String title, String text, String streamKey, Bitmap avatar) {
		mStyle = style;
		mTitle = title;
		mText = text;
		mStreamKey = streamKey;
		mAvatar = avatar;
	}

	public void incrementCount() {
		mCount++;
		// The summary shows the count, e.g. "3" after the third message. A group that stays at one
		// message never sets it here.
		mStyle.setSummaryText(String.valueOf(mCount));
	}

	public NotificationCompat.InboxStyle getStyle() {
		return mStyle;
	}

	public String getStreamKey() {
		return mStreamKey;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getText() {
		return mText;
	}

	public Bitmap getAvatar() {
		return mAvatar;
	}
}
