/*
 * Builds the decoders of the move room protocol and holds helpers shared by its message classes.
 * Each decoder runs the message's static decode inside a wrapper that turns any RuntimeException,
 * such as checkType's rejection, into a ContainerDecoderException naming the target class. The
 * static helpers convert optional strings, string lists, collections of encoders and subscription
 * lists between containers and Java values.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.Containerable;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * The decoders of the move room protocol's messages. A message of another type, or missing a key,
 * fails with ContainerDecoderException.
 */
public class MoveRoomMessageFactory
{
  public ContainerDecoder<MoveRoomPayload> forTypeMoveRoomPayload()
  {
    return decoder(MoveRoomPayload.class, MoveRoomPayload::decode);
  }

  public ContainerDecoder<MoveRoomHandshakeAnswer> forTypeMoveRoomHandShakeAnswer()
  {
    return decoder(MoveRoomHandshakeAnswer.class, MoveRoomHandshakeAnswer::decode);
  }

  ContainerDecoder<MoveRoomHandshake> forTypeMoveRoomHandshake()
  {
    return decoder(MoveRoomHandshake.class, MoveRoomHandshake::decode);
  }

  ContainerDecoder<MigrationTakeover> forTypeMigrationTakeover()
  {
    return decoder(MigrationTakeover.class, MigrationTakeover::decode);
  }

  ContainerDecoder<GroupMetadata> forTypeGroupMetadata()
  {
    return decoder(GroupMetadata.class, GroupMetadata::decode);
  }

  ContainerDecoder<SpaceMetadata> forTypeSpaceMetadata()
  {
    return decoder(SpaceMetadata.class, SpaceMetadata::decode);
  }

  ContainerDecoder<SpaceMetadataV6> forTypeSpaceMetadataV6()
  {
    return decoder(SpaceMetadataV6.class, SpaceMetadataV6::decodeV6);
  }

  ContainerDecoder<ChannelMetadata> forTypeChannelMetadata()
  {
    return decoder(ChannelMetadata.class, ChannelMetadata::decode);
  }

  private static <T extends Containerable> ContainerDecoder<T> decoder(Class<T> type, Function<Container, T> decode)
  {
    return container -> {
      try
      {
        return decode.apply(container);
      }
      catch( RuntimeException e )
      {
        // Catches only runtime failures, since the decode functions are plain Functions and cannot
        // throw checked exceptions.
        throw new ContainerDecoderException(container, type, e);
      }
    };
  }

  static void checkType(Container container, String type)
  {
    // A container with no type reads as "" and fails like a wrong type.
    if( !type.equals(container.optString("type", "")) )
    {
      throw new IllegalArgumentException(ContainerDecoder.Error.WRONG_DECODING);
    }
  }

  static Optional<String> optString(Container container, String key)
  {
    // An absent key gives Optional.empty() instead of an error.
    return container.has(key) ? Optional.of(container.getString(key)) : Optional.empty();
  }

  static List<String> strings(Iterable<String> values)
  {
    List<String> list = new ArrayList<>();
    values.forEach(list::add);
    return list;
  }

  static List<Container> encodeAll(Collection<? extends ContainerEncoder> values)
  {
    List<Container> list = new ArrayList<>();
    for( ContainerEncoder value : values )
    {
      // Each value is encoded in the collection's iteration order.
      list.add(value.encode());
    }
    return list;
  }

  static List<MigrationSubscription> subscriptions(Container container)
  {
    List<MigrationSubscription> list = new ArrayList<>();
    // The subscriptions key must hold a list of containers; each entry is decoded by
    // MigrationSubscription.decode, in order.
    for( Container subscription : container.getListContainer("subscriptions") )
    {
      list.add(MigrationSubscription.decode(subscription));
    }
    return list;
  }
}
