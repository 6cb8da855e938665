/*
 * Immutable record of a user clearing a conversation with a destination of a given target type at
 * a timestamp. It has null-safe value equality over all four fields and can encode itself into a
 * Container.
 */
package com.jalretia.modules.chat.v3.server;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.util.Objects;

public class ClearConversationRecord implements ContainerEncoder {

  private final String mUserId;
  private final String mDestination;
  private final TargetType mTargetType;
  private final long mTimestamp;

  public ClearConversationRecord(
      String userId,
      String destination,
      TargetType targetType,
      long timestamp) {
    mUserId = userId;
    mDestination = destination;
    mTargetType = targetType;
    mTimestamp = timestamp;
  }

  public String getUserId() {
    return mUserId;
  }

  public String getDestination() {
    return mDestination;
  }

  public TargetType getTargetType() {
    return mTargetType;
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ClearConversationRecord that = (ClearConversationRecord) o;
    return mTimestamp == that.mTimestamp &&
        Objects.equals(mUserId, that.mUserId) &&
        Objects.equals(mDestination, that.mDestination) &&
        mTargetType == that.mTargetType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mUserId, mDestination, mTargetType, mTimestamp);
  }

  /**
   * Writes a fixed type tag plus the fields under the keys ClearConversationRecordDecoder reads
   * back, with the target type stored as its enum constant name; renaming a key or a constant
   * breaks decoding of containers encoded earlier, so both sides must change together.
   */
  @Override
  public Container encode() {
    final Container container = new ContainerImpl();
    container.putString("type", "clear_conversation_record");
    container.putString("user_id", mUserId);
    container.putString("destination", mDestination);
    container.putString("target_type", mTargetType.name());
    container.putLong("clear_conversation_timestamp", mTimestamp);
    return container;
  }

}
