/*
 * Carries a group's row, owners and subscriptions to the receiving server, and reads them back.
 * Unlike ChannelMetadata, it uses nullable fields instead of Optional. encode writes a null topic
 * as "" and omits a null picture or image update, and decode turns the omitted keys back into
 * null. The picture travels as Base64 text. Owners and subscriptions use the shared
 * MoveRoomMessageFactory helpers.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Base64;
import java.util.Collection;

/**
 * The first message of a group migration: the group row, its owners and its members.
 */
class GroupMetadata implements ContainerEncoder
{
  private final String                            mAddress;
  /**
   * Topic, picture and image update may be null. Address, owners and subscriptions are read as
   * required on decode.
   */
  private final String                            mTopic;
  private final byte[]                            mPicture;
  private final Long                              mImageUpdate;
  private final Collection<String>                mOwners;
  private final Collection<MigrationSubscription> mSubscriptions;

  GroupMetadata(
    String address,
    String topic,
    byte[] picture,
    Long imageUpdate,
    Collection<String> owners,
    Collection<MigrationSubscription> subscriptions
  )
  {
    mAddress = address;
    mTopic = topic;
    mPicture = picture;
    mImageUpdate = imageUpdate;
    mOwners = owners;
    mSubscriptions = subscriptions;
  }

  String getAddress()
  {
    return mAddress;
  }

  String getTopic()
  {
    return mTopic;
  }

  byte[] getPicture()
  {
    return mPicture;
  }

  Long getImageUpdate()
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
    container.putString("type", "group_metadata");
    container.putString("address", mAddress);
    // A null topic is sent as "", so it comes back as "" rather than null. This is needed because
    // decode reads topic with getString, which would fail on a missing key.
    container.putString("topic", mTopic == null ? "" : mTopic);
    // Absent picture and image update keys are turned back into null by decode's has() checks.
    if( mPicture != null )
    {
      container.putString("picture", Base64.getEncoder().encodeToString(mPicture));
    }
    if( mImageUpdate != null )
    {
      container.putLong("image_update", mImageUpdate);
    }
    container.putListString("owners", mOwners);
    container.putListContainer("subscriptions", MoveRoomMessageFactory.encodeAll(mSubscriptions));
    return container;
  }

  /**
   * The type is checked first, so another migration message is rejected before any field is read.
   */
  static GroupMetadata decode(Container container)
  {
    MoveRoomMessageFactory.checkType(container, "group_metadata");
    return new GroupMetadata(
      container.getString("address"),
      container.getString("topic"),
      container.has("picture") ? Base64.getDecoder().decode(container.getString("picture")) : null,
      container.has("image_update") ? container.getLong("image_update") : null,
      MoveRoomMessageFactory.strings(container.getListString("owners")),
      MoveRoomMessageFactory.subscriptions(container)
    );
  }
}
