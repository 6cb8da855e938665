/*
 * Value object naming one session of one user in a meeting, plus a session update number that
 * identity ignores.
 */
package com.jalretia.modules.chat.v3.server.meetings.domain;

import java.util.Objects;

import javax.annotation.Nonnull;

public class Member {

  private final String mUserId;
  private final String mSessionId;
  private final long mSessionUpdate;

  public Member(@Nonnull String userId, @Nonnull String sessionId, long sessionUpdate) {
    mUserId = userId;
    mSessionId = sessionId;
    mSessionUpdate = sessionUpdate;
  }

  public String getUserId() {
    return mUserId;
  }

  public String getSessionId() {
    return mSessionId;
  }

  public long getSessionUpdate() {
    return mSessionUpdate;
  }

  /**
   * The session update number is not compared, so two members with the same user and session but
   * different update values are equal, and Meeting.addMember rejects the second as a duplicate.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    Member that = (Member) o;
    return Objects.equals(mUserId, that.mUserId) &&
      Objects.equals(mSessionId, that.mSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mUserId, mSessionId);
  }

}
