package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a MeetingMuteUserRequest from a request body with the keys
 * "meeting_id", "requester_session_id", "session_id", "muted".
 */
public class MeetingMuteUserRequestDecoder implements ContainerDecoder<MeetingMuteUserRequest> {

  /**
   * Decodes a v8 mute request, naming the target only by its session.
   */
  @Override
  public MeetingMuteUserRequest decode(Container container) throws ContainerDecoderException {
    try {
      // All four keys are required, and "muted" is read with getBoolean, so a body that omits it
      // fails instead of defaulting.
      return new MeetingMuteUserRequest(
          container.getString("meeting_id"),
          container.getString("requester_session_id"),
          container.getString("session_id"),
          container.getBoolean("muted")
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // Any missing or mistyped key is wrapped with the body and MeetingMuteUserRequest.class.
      throw new ContainerDecoderException(container, MeetingMuteUserRequest.class, exception);
    }
  }
}
