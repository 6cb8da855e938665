/*
 * Carries the id, conversation id, creator id, name and scheduled flag of a newly created meeting
 * as an immutable value, and encode copies them into a fresh Container under fixed keys. Equality
 * and hashing use all five fields, so two events built from the same arguments are interchangeable
 * in sets and maps.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class NewMeetingEvent implements ContainerEncoder {

  private final String mId;
  private final String mConversationId;
  private final String mCreatorId;
  private final String mName;
  private final boolean mScheduled;

  public NewMeetingEvent(String id, String conversationId, String creatorId, String name, boolean scheduled) {
    mId = id;
    mConversationId = conversationId;
    mCreatorId = creatorId;
    mName = name;
    mScheduled = scheduled;
  }

  public String getId() {
    return mId;
  }

  public String getConversationId() {
    return mConversationId;
  }

  public String getCreatorId() {
    return mCreatorId;
  }

  public String getName() {
    return mName;
  }

  public boolean isScheduled() {
    return mScheduled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // NewMeetingEvent, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NewMeetingEvent that = (NewMeetingEvent) o;
    return Objects.equals(mId, that.mId) && mScheduled == that.mScheduled && Objects.equals(mConversationId,
      that.mConversationId) && Objects.equals(mCreatorId, that.mCreatorId) && Objects.equals(mName, that.mName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mId, mConversationId, mCreatorId, mName, mScheduled);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    // The wire keys differ from the getter names: the id goes out as meeting_id and the creator id
    // as creator, so readers of the Container depend on these exact strings.
    encoded.putString("meeting_id", getId());
    encoded.putString("conversation_id", getConversationId());
    encoded.putString("creator", getCreatorId());
    encoded.putString("name", getName());
    encoded.putBoolean("scheduled", isScheduled());
    return encoded;
  }
}
