/*
 * Adds an optional domain and hash to the space metadata but keeps the space_metadata tag and
 * every base key. Its container is therefore the base container plus at most two extra keys.
 * decodeV6 decodes the base part first and then reads domain and hash from the same container.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;

import java.util.Collection;

/**
 * Space metadata from version 6 on, which also carries the space's domain and link hash.
 */
class SpaceMetadataV6 extends SpaceMetadata
{
  private final Optional<String> mDomain;
  private final Optional<String> mHash;

  SpaceMetadataV6(
    String address,
    String name,
    Optional<String> topic,
    Optional<String> resource,
    Collection<String> owners,
    Collection<MigrationSubscription> subscriptions,
    Optional<String> domain,
    Optional<String> hash
  )
  {
    super(address, name, topic, resource, owners, subscriptions);
    mDomain = domain;
    mHash = hash;
  }

  Optional<String> getDomain()
  {
    return mDomain;
  }

  Optional<String> getHash()
  {
    return mHash;
  }

  @Override
  public Container encode()
  {
    Container container = super.encode();
    // As with topic and resource, an absent domain or hash writes no key.
    mDomain.ifPresent(domain -> container.putString("domain", domain));
    mHash.ifPresent(hash -> container.putString("hash", hash));
    return container;
  }

  static SpaceMetadataV6 decodeV6(Container container)
  {
    // Delegating keeps the type check and the reading of the base keys in one place.
    SpaceMetadata space = SpaceMetadata.decode(container);
    return new SpaceMetadataV6(
      space.getAddress(),
      space.getName(),
      space.getTopic(),
      space.getResource(),
      space.getOwners(),
      space.getSubscriptions(),
      MoveRoomMessageFactory.optString(container, "domain"),
      MoveRoomMessageFactory.optString(container, "hash")
    );
  }
}
