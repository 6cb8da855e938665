/*
 * Carries a space's address, name, optional topic and resource, owner ids and member subscriptions
 * across a migration. encode writes them under fixed keys with the type tag space_metadata and
 * leaves out an absent topic or resource entirely. decode checks the tag and reads the same keys
 * back through MoveRoomMessageFactory helpers, so the two methods must stay in step key by key.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;

import java.util.Collection;

/**
 * The first message of a space migration: the space row, its owners and its members.
 */
class SpaceMetadata implements ContainerEncoder
{
  /**
   * The space's room id, sent under the key address.
   */
  private final String                            mAddress;
  private final String                            mName;
  private final Optional<String>                  mTopic;
  private final Optional<String>                  mResource;
  private final Collection<String>                mOwners;
  private final Collection<MigrationSubscription> mSubscriptions;

  SpaceMetadata(
    String address,
    String name,
    Optional<String> topic,
    Optional<String> resource,
    Collection<String> owners,
    Collection<MigrationSubscription> subscriptions
  )
  {
    mAddress = address;
    mName = name;
    mTopic = topic;
    mResource = resource;
    mOwners = owners;
    mSubscriptions = subscriptions;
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

  Optional<String> getResource()
  {
    return mResource;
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
    container.putString("type", "space_metadata");
    container.putString("address", mAddress);
    container.putString("name", mName);
    // An absent value writes no key at all, rather than an empty or null value.
    mTopic.ifPresent(topic -> container.putString("topic", topic));
    mResource.ifPresent(resource -> container.putString("resource", resource));
    container.putListString("owners", mOwners);
    // Each subscription is encoded as its own container through MoveRoomMessageFactory.encodeAll.
    container.putListContainer("subscriptions", MoveRoomMessageFactory.encodeAll(mSubscriptions));
    return container;
  }

  static SpaceMetadata decode(Container container)
  {
    // The tag is checked before any field is read.
    MoveRoomMessageFactory.checkType(container, "space_metadata");
    return new SpaceMetadata(
      container.getString("address"),
      container.getString("name"),
      MoveRoomMessageFactory.optString(container, "topic"),
      MoveRoomMessageFactory.optString(container, "resource"),
      MoveRoomMessageFactory.strings(container.getListString("owners")),
      MoveRoomMessageFactory.subscriptions(container)
    );
  }
}
