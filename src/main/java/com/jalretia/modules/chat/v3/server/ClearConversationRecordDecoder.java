/*
 * Rebuilds a ClearConversationRecord from a Container shaped like its encode() output, rejecting
 * containers whose type tag differs and wrapping lookup or conversion failures in a
 * ContainerDecoderException.
 */
package com.jalretia.modules.chat.v3.server;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;
import com.jalretia.modules.chat.v3.server.events.TargetType;

public class ClearConversationRecordDecoder
    implements ContainerDecoder<ClearConversationRecord> {

  @Override
  public ClearConversationRecord decode(Container container)
      throws ContainerDecoderException {
    try {
      // A missing type defaults to the empty string, so it is rejected here like a wrong one
      // instead of failing as a missing key.
      if (!"clear_conversation_record".equals(container.optString("type", ""))) {
        throw new IllegalArgumentException(
            "The container is not the type requested for the conversion."
        );
      }
      return new ClearConversationRecord(
          container.getString("user_id"),
          container.getString("destination"),
          TargetType.fromString(container.getString("target_type")),
          container.getLong("clear_conversation_timestamp")
      );
    } catch (IllegalArgumentException
        | MetadataKeyNotFoundError
        | MetadataKeyInvalidTypeFoundError exception) {
      // Callers only need to handle ContainerDecoderException, whether the cause is the type
      // mismatch, a missing key or a wrong value type.
      throw new ContainerDecoderException(container, ClearConversationRecord.class, exception);
    }
  }
}
