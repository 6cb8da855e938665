/*
 * Holds the optional filters for looking up one meeting: a meeting id and a room id, either of
 * which may be null. Instances come only from MeetingCriteriaBuilder, whose build refuses a
 * criteria with neither value set, so findBy always receives at least one condition.
 */
package com.jalretia.modules.chat.v3.server.db.sql.meetings;

import java.util.Objects;
import java.util.Optional;

public class MeetingCriteria {

  private final String mMeetingId;
  private final String mRoomId;

  private MeetingCriteria(String meetingId, String roomId) {
    mMeetingId = meetingId;
    mRoomId = roomId;
  }

  /**
   * Wraps the possibly null id so callers test for presence instead of null.
   */
  public Optional<String> getMeetingId() {
    return Optional.ofNullable(mMeetingId);
  }

  public Optional<String> getRoomId() {
    return Optional.ofNullable(mRoomId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    MeetingCriteria that = (MeetingCriteria) o;
    return Objects.equals(mMeetingId, that.mMeetingId) && Objects.equals(mRoomId, that.mRoomId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mRoomId);
  }

  public static MeetingCriteriaBuilder newCriteria() {
    return new MeetingCriteriaBuilder();
  }

  public static class MeetingCriteriaBuilder {

    private String mRoomId = null;
    private String mMeetingId = null;

    public MeetingCriteriaBuilder withRoomId(String roomId) {
      mRoomId = roomId;
      return this;
    }

    public MeetingCriteriaBuilder withMeetingId(String meetingId) {
      mMeetingId = meetingId;
      return this;
    }

    /**
     * Throws RuntimeException when both ids are null; setting either one, or both, is enough. A
     * later with-call overwrites the value set by an earlier one.
     */
    public MeetingCriteria build() {
      if (mRoomId == null && mMeetingId == null) {
        throw new RuntimeException();
      }
      return new MeetingCriteria(mMeetingId, mRoomId);
    }
  }
}
