/*
 * Models one meeting in a room as an identity plus a mutable roster of members, each a user and
 * session pair. addMember, removeMember and close change the roster and also record the changes
 * since construction in two change sets, so callers can read who joined and who left as well as
 * who is present now. A meeting begins AVAILABLE; once close() sets it to CLOSED, all three
 * mutators throw MeetingStateException, so the roster is then frozen. Getters hand out read-only
 * views of the live sets rather than snapshots.
 */
package com.jalretia.modules.chat.v3.server.meetings.domain;

import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingStateException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.SessionAlreadyJoinedException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotAMeetingMemberException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

public class Meeting {

  private final String mId;
  private final String mRoomId;
  private final String mName;
  private final long mStartedAt;
  private final boolean mScheduled;
  /**
   * The only non-final field; it moves one way, from AVAILABLE to CLOSED, inside close().
   */
  private MeetingState mMeetingState;
  /**
   * Must be a mutable set, since all three mutators change it in place.
   */
  private final Set<Member> mMembers;
  /**
   * Added and removed are kept disjoint: each mutator drops a member from one set before putting
   * it in the other.
   */
  private final Set<Member> mAddedMembers;
  private final Set<Member> mRemovedMembers;

  /**
   * A fresh instance is always AVAILABLE with empty change sets, whatever members are passed in.
   */
  public Meeting(@Nonnull String id,
                 @Nonnull String roomId,
                 @Nonnull String name,
                 @Nonnull Set<Member> members,
                 long startedAt,
                 boolean scheduled) {
    mId = id;
    mRoomId = roomId;
    mName = name;
    mStartedAt = startedAt;
    mScheduled = scheduled;
    mMeetingState = MeetingState.AVAILABLE;
    mMembers = members;
    mAddedMembers = new HashSet<>(1);
    mRemovedMembers = new HashSet<>(1);
  }

  public static Meeting create(@Nonnull String roomId,
                               @Nonnull String name,
                               long startedAt,
                               boolean scheduled) {
    // The id is a random UUID string, and the roster starts empty and mutable so addMember can
    // fill it.
    return new Meeting(UUID.randomUUID().toString(), roomId, name,
      new HashSet<>(1), startedAt, scheduled);
  }

  public String getId() {
    return mId;
  }

  public String getRoomId() {
    return mRoomId;
  }

  public String getName() {
    return mName;
  }

  public long getStartedAt() {
    return mStartedAt;
  }

  public boolean isScheduled() {
    return mScheduled;
  }

  public MeetingState getMeetingState() {
    return mMeetingState;
  }

  public Set<Member> getMembers() {
    return Collections.unmodifiableSet(mMembers);
  }

  public Set<Member> getAddedMembers() {
    return Collections.unmodifiableSet(mAddedMembers);
  }

  public Set<Member> getRemovedMembers() {
    return Collections.unmodifiableSet(mRemovedMembers);
  }

  /**
   * The added and removed sets are left out, so two meetings with the same roster and state are
   * equal even if they reached it through different changes.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (!(o instanceof Meeting)) {return false;}
    Meeting meeting = (Meeting) o;

    return mStartedAt == meeting.mStartedAt
      && mScheduled == meeting.mScheduled
      && Objects.equals(mId, meeting.mId)
      && Objects.equals(mRoomId, meeting.mRoomId)
      && Objects.equals(mName, meeting.mName)
      && mMeetingState == meeting.mMeetingState
      && Objects.equals(mMembers, meeting.mMembers);
  }

  @Override
  public int hashCode() {
    return Objects
      .hash(mId, mRoomId, mName, mStartedAt, mScheduled, mMeetingState, mMembers);
  }

  /**
   * Duplicates are judged by Member.equals, which compares user id and session id only. For
   * example, adding m, removing m, then adding m again leaves added = {m} and removed = {}.
   */
  public void addMember(@Nonnull Member member) {
    if (mMeetingState == MeetingState.CLOSED) {
      throw new MeetingStateException(mMeetingState);
    }
    if (mMembers.contains(member)) {
      throw new SessionAlreadyJoinedException(member.getUserId(), member.getSessionId());
    }

    mMembers.add(member);
    // Remove if present
    mRemovedMembers.remove(member);
    mAddedMembers.add(member);
  }

  public void removeMember(@Nonnull Member memberToRemove) {
    if (mMeetingState == MeetingState.CLOSED) {
      throw new MeetingStateException(mMeetingState);
    }
    // The lookup exists only to throw UserIsNotAMeetingMemberException when no member matches both
    // the user id and the session id.
    mMembers.stream()
      .filter(member -> member.getUserId().equals(memberToRemove.getUserId()) &&
        member.getSessionId().equals(memberToRemove.getSessionId()))
      .findFirst().orElseThrow(() -> new UserIsNotAMeetingMemberException(memberToRemove.getUserId(),
        memberToRemove.getSessionId(), mId));

    mMembers.remove(memberToRemove);
    // Remove if present
    mAddedMembers.remove(memberToRemove);
    mRemovedMembers.add(memberToRemove);
  }

  /**
   * Closing twice throws. The added set is left as it was, so a member can end up in both change
   * sets.
   */
  public void close() {
    if (mMeetingState == MeetingState.CLOSED) {
      throw new MeetingStateException(mMeetingState);
    }
    // Everyone gets removed with this operation
    mRemovedMembers.addAll(mMembers);
    mMembers.clear();
    mMeetingState = MeetingState.CLOSED;
  }

}
