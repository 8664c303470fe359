/*
 * Built by MessageUtil.getUnreadMessagesCount: the unread messages, with the caller's stream
 * first, and how many streams hold any.
 */
package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.List;

/**
 * The unread incoming messages over all conversations and how many conversations they span.
 */
public class UnreadMessagesInfo {
	private final List<MessageEvent> mUnreadMessageList;
	private final int mConversationCount;

	public UnreadMessagesInfo(List<MessageEvent> unreadMessageList, int conversationCount) {
		// The caller's list itself is kept, not a copy, so later changes to it show here.
		mUnreadMessageList = unreadMessageList;
		mConversationCount = conversationCount;
	}

	public List<MessageEvent> getUnreadMessageList() {
		return mUnreadMessageList;
	}

	public int getConversationCount() {
		return mConversationCount;
	}

	public boolean isOnlyOneConversationUnread() {
		return mConversationCount == 1;
	}
}
