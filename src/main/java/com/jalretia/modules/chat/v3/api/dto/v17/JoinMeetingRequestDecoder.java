/*
 * Turns a request body into a JoinMeetingRequest, requiring both ids and treating the two media
 * flags as optional.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a JoinMeetingRequest from a request body with the keys
 * "meeting_id", "requester_session_id", "with_webcam", "with_audio".
 */
public class JoinMeetingRequestDecoder implements ContainerDecoder<JoinMeetingRequest> {

  @Override
  public JoinMeetingRequest decode(Container container) throws ContainerDecoderException {
    try {
      // Arguments are read left to right, so the first missing or mistyped id ends decoding. A
      // body holding only "meeting_id" and "requester_session_id" joins with both flags false.
      return new JoinMeetingRequest(
          container.getString("meeting_id"),
          container.getString("requester_session_id"),
          container.optBoolean("with_webcam", false),
          container.optBoolean("with_audio", false)
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // All three caught errors are wrapped with the body and the target class, so a caller
      // handles a single exception type for any bad input.
      throw new ContainerDecoderException(container, JoinMeetingRequest.class, exception);
    }
  }
}
