/*
 * Builds the answer body for a meeting room. The constructor keeps the meeting's ids, name,
 * members, start time and scheduled flag, and encode writes them out as one container with a
 * nested list of participants. The members collection is stored as passed, not copied, so it is
 * first read when encode runs and any change made to it before then shows in the output.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.server.meetings.domain.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A meeting room as the meeting APIs answer it: the meeting, its conversation and the sessions in
 * it.
 */
public class MeetingDTO implements ContainerEncoder {

  private final String             mId;
  private final String             mRoomId;
  private final String             mName;
  private final Collection<Member> mMembers;
  private final long               mStartedAt;
  private final boolean            mScheduled;

  public MeetingDTO(
      final String id,
      final String roomId,
      final String name,
      final Collection<Member> members,
      final long startedAt,
      final boolean scheduled
  ) {
    mId = id;
    mRoomId = roomId;
    mName = name;
    mMembers = members;
    mStartedAt = startedAt;
    mScheduled = scheduled;
  }

  @Override
  public Container encode() {
    // Each member becomes a small container of "user_id" and "session_id", in the collection's
    // iteration order. An empty collection yields an empty "participants" list, and presizing to
    // the member count avoids regrowth.
    final List<Container> members = new ArrayList<>(mMembers.size());
    for (Member member : mMembers) {
      final Container encodedMember = new ContainerImpl();
      encodedMember.putString("user_id", member.getUserId());
      encodedMember.putString("session_id", member.getSessionId());
      members.add(encodedMember);
    }
    final Container encoded = new ContainerImpl();
    // Output keys differ from the field names: the meeting id goes out as "meeting_id", the room
    // id as "conversation_id" and the members as "participants".
    encoded.putString("meeting_id", mId);
    encoded.putString("conversation_id", mRoomId);
    encoded.putString("name", mName);
    encoded.putListContainer("participants", members);
    encoded.putLong("started_at", mStartedAt);
    encoded.putBoolean("scheduled", mScheduled);
    return encoded;
  }
}
