/*
 * Carries a channel's row, its owners and its subscriptions to the receiving server, and reads
 * them back. Topic, invite-only flag, picture and image update time are Optional. encode writes
 * only the present ones, and decode uses has() to turn absent keys back into Optional.empty, so
 * present and absent values both survive a round trip. The picture bytes travel as Base64 text.
 * Owners and subscriptions go through MoveRoomMessageFactory helpers shared with the other
 * metadata messages.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;

import java.util.Base64;
import java.util.Collection;

/**
 * The first message of a channel migration: the channel row, its owners and its members.
 */
class ChannelMetadata implements ContainerEncoder
{
  /**
   * The parent address, address and name are required. encode writes them unconditionally, and
   * decode reads them with getString, which fails when a key is absent.
   */
  private final String                            mParentAddress;
  private final String                            mAddress;
  private final String                            mName;
  private final Optional<String>                  mTopic;
  private final Optional<Boolean>                 mIsInviteOnly;
  /**
   * Picture is held as raw bytes here but sent as a Base64 string.
   */
  private final Optional<byte[]>                  mPicture;
  private final Optional<Long>                    mImageUpdate;
  private final Collection<String>                mOwners;
  private final Collection<MigrationSubscription> mSubscriptions;

  ChannelMetadata(
    String parentAddress,
    String address,
    String name,
    Optional<String> topic,
    Optional<Boolean> isInviteOnly,
    Optional<byte[]> picture,
    Optional<Long> imageUpdate,
    Collection<String> owners,
    Collection<MigrationSubscription> subscriptions
  )
  {
    mParentAddress = parentAddress;
    mAddress = address;
    mName = name;
    mTopic = topic;
    mIsInviteOnly = isInviteOnly;
    mPicture = picture;
    mImageUpdate = imageUpdate;
    mOwners = owners;
    mSubscriptions = subscriptions;
  }

  String getParentAddress()
  {
    return mParentAddress;
  }

  String getAddress()
  {
    return mAddress;
  }

  String getName()
  {
    return mName;
  }

  Optional<String> getTopic()
  {
    return mTopic;
  }

  Optional<Boolean> getIsInviteOnly()
  {
    return mIsInviteOnly;
  }

  Optional<byte[]> getPicture()
  {
    return mPicture;
  }

  Optional<Long> getImageUpdate()
  {
    return mImageUpdate;
  }

  Collection<String> getOwners()
  {
    return mOwners;
  }

  Collection<MigrationSubscription> getSubscriptions()
  {
    return mSubscriptions;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    // The type key lets decode reject a container meant for another migration message.
    container.putString("type", "channel_metadata");
    container.putString("parent_address", mParentAddress);
    container.putString("address", mAddress);
    container.putString("name", mName);
    mTopic.ifPresent(topic -> container.putString("topic", topic));
    mIsInviteOnly.ifPresent(inviteOnly -> container.putBoolean("is_invite_only", inviteOnly));
    // Base64 turns the picture into text the container can hold. For example, 3 bytes encode to 4
    // characters and 4 bytes to 8 with padding. decode reverses this with the matching decoder.
    mPicture.ifPresent(picture -> container.putString("picture", Base64.getEncoder().encodeToString(picture)));
    mImageUpdate.ifPresent(imageUpdate -> container.putLong("image_update", imageUpdate));
    container.putListString("owners", mOwners);
    // Each subscription is encoded to its own container through the shared helper.
    container.putListContainer("subscriptions", MoveRoomMessageFactory.encodeAll(mSubscriptions));
    return container;
  }

  /**
   * checkType runs before any field is read, so a container of the wrong type is rejected before
   * construction.
   */
  static ChannelMetadata decode(Container container)
  {
    MoveRoomMessageFactory.checkType(container, "channel_metadata");
    return new ChannelMetadata(
      container.getString("parent_address"),
      container.getString("address"),
      container.getString("name"),
      MoveRoomMessageFactory.optString(container, "topic"),
      container.has("is_invite_only") ? Optional.of(container.getBoolean("is_invite_only")) : Optional.empty(),
      container.has("picture") ? Optional.of(Base64.getDecoder().decode(container.getString("picture"))) : Optional.empty(),
      container.has("image_update") ? Optional.of(container.getLong("image_update")) : Optional.empty(),
      MoveRoomMessageFactory.strings(container.getListString("owners")),
      MoveRoomMessageFactory.subscriptions(container)
    );
  }
}
