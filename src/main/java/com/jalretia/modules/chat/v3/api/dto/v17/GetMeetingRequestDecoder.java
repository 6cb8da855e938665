/*
 * Turns a request body into a GetMeetingRequest, where meeting_id is the one required string and
 * no other key is read.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a GetMeetingRequest from a request body with the keys
 * "meeting_id".
 */
public class GetMeetingRequestDecoder implements ContainerDecoder<GetMeetingRequest> {

  @Override
  public GetMeetingRequest decode(Container container) throws ContainerDecoderException {
    try {
      return new GetMeetingRequest(
          container.getString("meeting_id")
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // A missing meeting_id or one of the wrong type becomes a ContainerDecoderException that
      // names GetMeetingRequest.
      throw new ContainerDecoderException(container, GetMeetingRequest.class, exception);
    }
  }
}
