/*
 * Tracks live meeting sessions in an expiring cache and reports sessions that go idle.
 * registerSession inserts a key, refreshSession reads it to reset the access-based expiry, and
 * removeSession drops it silently. When an entry is removed for any other reason, such as expiry,
 * the removal listener calls onSessionTimeout on the injected listener with the key's meeting,
 * user and session ids. The system scheduler lets expired entries be removed in the background
 * rather than only during later cache operations.
 */
package com.jalretia.modules.chat.v3.server.meetings.infrastructure;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Scheduler;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.api.RtcEventsListener;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SessionsTimeoutHandler {

  /**
   * Only the presence of a key matters; the Integer value is a fixed placeholder 0.
   */
  private final Cache<TimeoutSessionId, Integer> mTimeoutMap;

  @Inject
  public SessionsTimeoutHandler(RtcEventsListener rtcEventsListener) {
    // Under expireAfterAccess, both put and getIfPresent count as access, so each register or
    // refresh restarts the Team.Config.sMeetingSessionsTimeout window.
    mTimeoutMap = Caffeine.newBuilder()
        .expireAfterAccess(Team.Config.sMeetingSessionsTimeout)
        .scheduler(Scheduler.systemScheduler())
        .removalListener((key, value, cause) -> {
              // Removal through removeSession is explicit and does not count as a timeout, nor does
              // replacement on re-registration. Only other removal causes report one.
              if (!cause.equals(RemovalCause.EXPLICIT) && !cause.equals(RemovalCause.REPLACED)
                  && key != null) {
                TimeoutSessionId cacheKey = (TimeoutSessionId) key;
                rtcEventsListener.onSessionTimeout(
                    cacheKey.getMeetingId(),
                    cacheKey.getUserId(),
                    cacheKey.getSessionId());
              }
            }
        )
        .build();
  }

  public void registerSession(@Nonnull String meetingId, @Nonnull String userId, @Nonnull String sessionId) {
    // Registering a session that is already present replaces its entry, which the listener ignores
    // as REPLACED, and restarts its timer.
    mTimeoutMap.put(new TimeoutSessionId(meetingId, userId, sessionId), 0);
  }

  public void refreshSession(@Nonnull String meetingId, @Nonnull String userId, @Nonnull String sessionId) {
    // The returned value is ignored; the lookup exists only to record an access. A session that
    // was never registered, or has already expired, is not recreated.
    mTimeoutMap.getIfPresent(new TimeoutSessionId(meetingId, userId, sessionId));
  }

  public void removeSession(@Nonnull String meetingId, @Nonnull String userId, @Nonnull String sessionId) {
    // An EXPLICIT removal, which the listener skips, so removing a session never produces a
    // timeout callback.
    mTimeoutMap.invalidate(new TimeoutSessionId(meetingId, userId, sessionId));
  }


  /**
   * Cache key for one session: equals and hashCode cover all three ids, so separate calls with
   * equal strings address the same entry.
   */
  static class TimeoutSessionId {

    private final String mMeetingId;
    private final String mUserId;
    private final String mSessionId;

    public TimeoutSessionId(String meetingId, String userId, String sessionId) {
      mMeetingId = meetingId;
      mUserId = userId;
      mSessionId = sessionId;
    }

    public String getMeetingId() {
      return mMeetingId;
    }

    public String getUserId() {
      return mUserId;
    }

    public String getSessionId() {
      return mSessionId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      TimeoutSessionId that = (TimeoutSessionId) o;
      return Objects.equals(mMeetingId, that.mMeetingId) && Objects.equals(mUserId,
          that.mUserId) && Objects.equals(mSessionId, that.mSessionId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mMeetingId, mUserId, mSessionId);
    }
  }

}
