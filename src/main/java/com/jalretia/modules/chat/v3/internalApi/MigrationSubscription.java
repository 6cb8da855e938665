/*
 * Holds one member's subscription to a room being migrated and carries it between servers as a
 * Container. Each optional field is written only when present and read back only when its key
 * exists. An empty value therefore stays empty on the other side instead of turning into a
 * default.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.RoomSubscription;

/**
 * A member of a migrated room, as its subscription row stands.
 */
class MigrationSubscription implements ContainerEncoder
{
  private final String            mRoomAddress;
  private final String            mUserId;
  private final Optional<Long>    mJoinedTimestamp;
  private final Optional<Long>    mLeftTimestamp;
  private final Optional<Boolean> mBanned;
  private final Optional<Boolean> mCanAccessArchive;
  private final Optional<Boolean> mTemporary;

  MigrationSubscription(RoomSubscription subscription)
  {
    // The subscription's group address becomes the room address, and its own address becomes the
    // user id.
    this(
      subscription.getGroupAddress(),
      subscription.getAddress(),
      subscription.getJoinedTimestamp(),
      subscription.getLeftTimestamp(),
      subscription.getBanned(),
      subscription.getCanAccessArchive(),
      subscription.getTemporary()
    );
  }

  private MigrationSubscription(
    String roomAddress,
    String userId,
    Optional<Long> joinedTimestamp,
    Optional<Long> leftTimestamp,
    Optional<Boolean> banned,
    Optional<Boolean> canAccessArchive,
    Optional<Boolean> temporary
  )
  {
    mRoomAddress = roomAddress;
    mUserId = userId;
    mJoinedTimestamp = joinedTimestamp;
    mLeftTimestamp = leftTimestamp;
    mBanned = banned;
    mCanAccessArchive = canAccessArchive;
    mTemporary = temporary;
  }

  String getRoomAddress()
  {
    return mRoomAddress;
  }

  String getUserId()
  {
    return mUserId;
  }

  Optional<Long> getJoinedTimestamp()
  {
    return mJoinedTimestamp;
  }

  Optional<Long> getLeftTimestamp()
  {
    return mLeftTimestamp;
  }

  Optional<Boolean> isBanned()
  {
    return mBanned;
  }

  Optional<Boolean> canAccessArchive()
  {
    return mCanAccessArchive;
  }

  Optional<Boolean> isTemporary()
  {
    return mTemporary;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("room_address", mRoomAddress);
    container.putString("user_id", mUserId);
    // Absent values leave their key out instead of writing a null, and decode relies on that.
    mJoinedTimestamp.ifPresent(value -> container.putLong("joined_timestamp", value));
    mLeftTimestamp.ifPresent(value -> container.putLong("left_timestamp", value));
    mBanned.ifPresent(value -> container.putBoolean("banned", value));
    mCanAccessArchive.ifPresent(value -> container.putBoolean("can_access_archive", value));
    mTemporary.ifPresent(value -> container.putBoolean("temporary", value));
    return container;
  }

  static MigrationSubscription decode(Container container)
  {
    // room_address and user_id are read without a has() check, so they must be present; every
    // other key may be missing and then becomes Optional.empty().
    return new MigrationSubscription(
      container.getString("room_address"),
      container.getString("user_id"),
      container.has("joined_timestamp") ? Optional.of(container.getLong("joined_timestamp")) : Optional.empty(),
      container.has("left_timestamp") ? Optional.of(container.getLong("left_timestamp")) : Optional.empty(),
      container.has("banned") ? Optional.of(container.getBoolean("banned")) : Optional.empty(),
      container.has("can_access_archive") ? Optional.of(container.getBoolean("can_access_archive")) : Optional.empty(),
      container.has("temporary") ? Optional.of(container.getBoolean("temporary")) : Optional.empty()
    );
  }
}
