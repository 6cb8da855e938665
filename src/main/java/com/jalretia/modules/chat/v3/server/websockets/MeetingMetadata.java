/*
 * Holds a meeting's shared state: the owner, a concurrent map from account id to that account's
 * sessions, the accounts that ever joined, and an optional start time. addSession and
 * removeSession are synchronized. refreshSessionTimestamp updates a session's last-update time.
 * removeSessionIfExpired drops stale sessions, routing each removal through the given meeting so
 * the meeting type can act on it. The getters return the live collections, not copies.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Optional;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.util.ConcurrentHashSet;

public class MeetingMetadata
{
  private final String mOwnerId;
  
  private final Map<String, Set<MeetingSession>> mAccountIdSessionMap;
  
  /**
   * Only grows here: addSession adds to it, and no method of this class removes from it.
   */
  private final Set<String> mParticipantsHistory;
  
  private Optional<Long> mStartTime;
  
  public MeetingMetadata(String ownerId)
  {
    mOwnerId = ownerId;
    mAccountIdSessionMap = new ConcurrentHashMap<>();
    mParticipantsHistory = new ConcurrentHashSet<>();
    mStartTime = Optional.empty();
  }
  
  public String getOwnerId()
  {
    return mOwnerId;
  }
  
  public Map<String, Set<MeetingSession>> getAccountIdSessionMap()
  {
    return mAccountIdSessionMap;
  }
  
  public Set<String> getParticipantsHistory()
  {
    return mParticipantsHistory;
  }
  
  public Optional<Long> getStartTime()
  {
    return mStartTime;
  }
  
  public void setStartTime( Optional<Long> startTime )
  {
    mStartTime = startTime;
  }
  
  @Override
  public boolean equals( Object o )
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;
    MeetingMetadata that = (MeetingMetadata) o;
    return Objects.equals( mOwnerId, that.mOwnerId ) &&
        mAccountIdSessionMap.equals( that.mAccountIdSessionMap ) &&
        mParticipantsHistory.equals( that.mParticipantsHistory ) &&
        mStartTime.equals( that.mStartTime );
  }
  
  @Override
  public int hashCode()
  {
    return Objects.hash( mOwnerId, mAccountIdSessionMap, mParticipantsHistory, mStartTime );
  }
  
  @Override
  public String toString()
  {
    return "MeetingMetadata{" +
        "mOwnerId='" + mOwnerId + '\'' +
        ", mAccountIdSessionMap=" + mAccountIdSessionMap +
        ", mParticipantsHistory=" + mParticipantsHistory +
        ", mStartTime=" + mStartTime +
        '}';
  }
  
  public synchronized boolean addSession(
      String accountID,
      String sessionId,
      long when
  )
  {
    // An account's session set is created on first use; a session id already present is replaced,
    // which resets its timestamp to when and its answer type to NEVER_ANSWERED.
    Set<MeetingSession> sessions = mAccountIdSessionMap.computeIfAbsent( accountID,
        s -> new ConcurrentHashSet<>() );
    boolean alreadyExisting = sessions.removeIf( k -> k.getSessionId().equals( sessionId ) );
    sessions.add(
        new MeetingSession( sessionId, when, MeetingSession.AnswerType.NEVER_ANSWERED )
    );
    mParticipantsHistory.add( accountID );
    // True means an existing session was re-registered rather than a new one added.
    return alreadyExisting;
  }
  
  @VisibleForTesting
  Set<MeetingSession> getAllSessionsForUser( String userId )
  {
    // Returns the account's live session set, or an empty set when the account has no entry.
    return Optional.of( getAccountIdSessionMap().getOrDefault( userId, Collections.emptySet() ) )
        .orElse( Collections.emptySet() );
  }
  
  public boolean removeSessionIfExpired( long now, LegacyMeeting meeting )
  {
    boolean update = false;
    for( Map.Entry<String, Set<MeetingSession>> meetingSessions : mAccountIdSessionMap.entrySet() )
    {
      for( MeetingSession session : meetingSessions.getValue() )
      {
        // A session is stale when more than 45,000 ms have passed since its last update: with now
        // at 100,000, a timestamp of 55,000 stays (exactly 45,000) and 54,999 is removed.
        if( now - session.getUpdateTimestamp() > 45_000 )
        {
          // Removal goes through the meeting so its type can add its own handling; the OR makes
          // one successful removal enough for the method to return true.
          update = meeting.removeSession( meetingSessions.getKey(), session.getSessionId() )
              || update;
        }
      }
    }
    return update;
  }
  
  public synchronized boolean removeSession( String accountIdString, String sessionId )
  {
    Set<MeetingSession> sessions = mAccountIdSessionMap.get( accountIdString );
    if( sessions != null )
    {
      boolean result = sessions.removeIf(
          meetingSession -> meetingSession.getSessionId().equals( sessionId ) );
      // Dropping the emptied set leaves the account with no entry, so getAllSessionsForUser and
      // the map's key set no longer show it.
      if( sessions.size() == 0 )
      {
        getAccountIdSessionMap().remove( accountIdString );
      }
      return result;
    }
    return false;
  }
  
  public void refreshSessionTimestamp(
      String accountIdString,
      String sessionId, long when )
  {
    // An unknown account gets an empty set here and no timestamp changes; an unknown session id on
    // a known account is ignored.
    Set<MeetingSession> sessions = mAccountIdSessionMap.computeIfAbsent( accountIdString,
        s -> ConcurrentHashMap.newKeySet() );
    sessions
        .stream()
        .filter( k -> k.getSessionId().equals( sessionId ) )
        .findFirst()
        .ifPresent( meetingSession -> meetingSession.setTimestamp( when ) );
  }
}
