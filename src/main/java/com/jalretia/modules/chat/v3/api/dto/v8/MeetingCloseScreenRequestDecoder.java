/*
 * Reads a MeetingCloseScreenRequest from a request body in which both ids are required.
 */
package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a MeetingCloseScreenRequest from a request body with the keys
 * "meeting_id", "requester_session_id".
 */
public class MeetingCloseScreenRequestDecoder implements ContainerDecoder<MeetingCloseScreenRequest> {

  @Override
  public MeetingCloseScreenRequest decode(Container container) throws ContainerDecoderException {
    try {
      // Keys are read in argument order, so when both are absent the failure comes from the
      // "meeting_id" lookup.
      return new MeetingCloseScreenRequest(
          container.getString("meeting_id"),
          container.getString("requester_session_id")
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // A missing or mistyped id is rethrown as ContainerDecoderException holding the body and
      // MeetingCloseScreenRequest.class.
      throw new ContainerDecoderException(container, MeetingCloseScreenRequest.class, exception);
    }
  }
}
