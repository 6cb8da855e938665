/*
 * Immutable event carrying one session's answer in a meeting. encode() builds a Container that
 * names its message type and the session it is addressed to.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.server.websockets.MeetingSession;

import java.util.Objects;

public class MeetingAnswerEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mSessionId;
  private final MeetingSession.AnswerType mTypeOfAnswer;

  public MeetingAnswerEvent(String meetingId, String sessionId,
    MeetingSession.AnswerType typeOfAnswer) {
    mMeetingId = meetingId;
    mSessionId = sessionId;
    mTypeOfAnswer = typeOfAnswer;
  }

  /**
   * Returns the meeting id. No separate conversation id is stored, so both getters yield the same
   * value.
   */
  public String getConversationId() {
    return mMeetingId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getSessionId() {
    return mSessionId;
  }

  /**
   * Converts the enum with toString(); a null answer type throws NullPointerException here and so
   * inside encode().
   */
  public String getTypeOfAnswer() {
    return mTypeOfAnswer.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    MeetingAnswerEvent that = (MeetingAnswerEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
      Objects.equals(mSessionId, that.mSessionId) &&
      Objects.equals(mTypeOfAnswer, that.mTypeOfAnswer);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mSessionId, mTypeOfAnswer);
  }

  /**
   * Unlike the flat member events, this payload carries "type" set to "meeting_answer" and a
   * "target_session_id". The meeting id is written twice, under "conversation_id" and
   * "meeting_id".
   */
  @Override
  public Container encode() {
    Container meetingAnswerEvent = new ContainerImpl();
    meetingAnswerEvent.putString("type", "meeting_answer");
    meetingAnswerEvent.putString("target_session_id", getSessionId());
    meetingAnswerEvent.putString("conversation_id", getConversationId());
    meetingAnswerEvent.putString("meeting_id", getMeetingId());
    meetingAnswerEvent.putString("type_of_answer", getTypeOfAnswer());
    return meetingAnswerEvent;
  }
}
