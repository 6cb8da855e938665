/*
 * Holds a user's answer to a meeting call: the meeting id and the kind of answer as a
 * MeetingSession.AnswerType. When SendMeetingAnswerRequestDecoder builds it, the answer text has
 * already been matched to an enum constant.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;
import com.jalretia.modules.chat.v3.server.websockets.MeetingSession;

/**
 * A user answering a meeting call.
 */
public class SendMeetingAnswerRequest implements Containerable {

  private final String mMeetingId;
  private final MeetingSession.AnswerType mTypeOfAnswer;

  public SendMeetingAnswerRequest(
      final String meetingId,
      final MeetingSession.AnswerType typeOfAnswer
  ) {
    mMeetingId = meetingId;
    mTypeOfAnswer = typeOfAnswer;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public MeetingSession.AnswerType getTypeOfAnswer() {
    return mTypeOfAnswer;
  }
}
