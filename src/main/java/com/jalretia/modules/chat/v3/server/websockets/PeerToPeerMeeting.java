/*
 * Peer-to-peer meeting that keeps all its state in one MeetingMetadata and delegates session
 * removal to it. It reports its type as "p2p", returns no session status, and on close removes
 * every session of every account. Equality and hash are based solely on that metadata.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.google.common.annotations.VisibleForTesting;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PeerToPeerMeeting implements AutoCloseable, LegacyMeeting
{
  private final MeetingMetadata mMeetingMetadata;
  
  @VisibleForTesting
  public PeerToPeerMeeting( String ownerId )
  {
    mMeetingMetadata = new MeetingMetadata( ownerId );
  }
  
  @Override
  public MeetingMetadata getMeetingMetadata()
  {
    return mMeetingMetadata;
  }
  
  @Override
  public String getMeetingTypeName()
  {
    return "p2p";
  }
  
  @Override
  public boolean removeSession( String accountIdString, String sessionId )
  {
    return getMeetingMetadata().removeSession( accountIdString, sessionId );
  }
  
  @Override
  public Collection<MeetingSessionStatus> getSessionsStatus()
  {
    // No per-session status is kept for this meeting type, so the list is always empty.
    return Collections.emptyList();
  }
  
  @Override
  public void close()
  {
    for( Map.Entry<String, Set<MeetingSession>> meetingSessions : mMeetingMetadata.getAccountIdSessionMap().entrySet() )
    {
      for( MeetingSession session : meetingSessions.getValue() )
      {
        // Each removal goes through MeetingMetadata.removeSession, which also drops an account's
        // entry once its last session is gone.
        mMeetingMetadata.removeSession( meetingSessions.getKey(), session.getSessionId() );
      }
    }
  }
  
  @Override
  public boolean equals( Object o )
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;
    PeerToPeerMeeting that = (PeerToPeerMeeting) o;
    return mMeetingMetadata.equals( that.mMeetingMetadata );
  }
  
  @Override
  public int hashCode()
  {
    return Objects.hash( mMeetingMetadata );
  }
}
