/*
 * Tracks one client session within a meeting: its fixed id, the time of its last update, and how
 * the session answered. The timestamp and answer type are volatile so a write from one thread is
 * seen by others. Equality and hash rest solely on the session id.
 */
package com.jalretia.modules.chat.v3.server.websockets;

public class MeetingSession
{
  public enum AnswerType
  {
    JOINED,
    DISMISSED,
    NEVER_ANSWERED
  }
  
  private final    String     mSessionId;
  private volatile long       mUpdateTimestamp;
  private volatile AnswerType mAnswerType;

  public MeetingSession( String sessionId, long updateTimestamp, AnswerType answerType )
  {
    mSessionId = sessionId;
    mUpdateTimestamp = updateTimestamp;
    mAnswerType = answerType;
  }

  public void setTimestamp( long when )
  {
    mUpdateTimestamp = when;
  }
  
  public String getSessionId()
  {
    return mSessionId;
  }
  
  public long getUpdateTimestamp()
  {
    return mUpdateTimestamp;
  }
  
  public AnswerType getAnswerType()
  {
    return mAnswerType;
  }
  
  public void setAnswerType( AnswerType answerType )
  {
    mAnswerType = answerType;
  }
  
  @Override
  public boolean equals( Object o )
  {
    if( this == o ) return true;
    // A bare String equal to the id also counts as equal to this session.
    if( o instanceof String ){
      return mSessionId.equals( o );
    }
    if( o == null || getClass() != o.getClass() ) return false;
    MeetingSession session = (MeetingSession) o;
    return mSessionId.equals( session.mSessionId );
  }

  @Override
  public int hashCode() {
    return mSessionId.hashCode();
  }
}
