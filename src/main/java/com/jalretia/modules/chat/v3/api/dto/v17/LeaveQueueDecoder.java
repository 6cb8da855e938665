/*
 * Builds a LeaveQueueRequest from a request body whose only required key is "room_id".
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a LeaveQueueRequest from a request body with the key "room_id".
 */
public class LeaveQueueDecoder implements ContainerDecoder<LeaveQueueRequest> {

  @Override
  public LeaveQueueRequest decode(Container container) throws ContainerDecoderException {
    try {
      // The room id string is passed to the request unchanged; no check is made on its content
      // here.
      return new LeaveQueueRequest(
          container.getString("room_id")
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // A missing or non-string "room_id" is rethrown as ContainerDecoderException with the body
      // and LeaveQueueRequest.class, in the same shape every decoder here uses.
      throw new ContainerDecoderException(container, LeaveQueueRequest.class, exception);
    }
  }
}
