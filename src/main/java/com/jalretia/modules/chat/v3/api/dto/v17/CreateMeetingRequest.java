/*
 * Holds what a meeting creation request decodes to: the conversation, the name and the scheduled
 * flag, stored as given without checks.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;

/**
 * A meeting to create in a conversation.
 */
public class CreateMeetingRequest implements Containerable {

  private final String mConversationId;
  /**
   * Empty when the request body had no name, since the decoder supplies that default.
   */
  private final String mMeetingName;
  private final boolean mScheduled;

  public CreateMeetingRequest(
      final String conversationId,
      final String meetingName,
      final boolean scheduled
  ) {
    mConversationId = conversationId;
    mMeetingName = meetingName;
    mScheduled = scheduled;
  }

  public String getConversationId() {
    return mConversationId;
  }

  public String getMeetingName() {
    return mMeetingName;
  }

  public boolean isScheduled() {
    return mScheduled;
  }
}
