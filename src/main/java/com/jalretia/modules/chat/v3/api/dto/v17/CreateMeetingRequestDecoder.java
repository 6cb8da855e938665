/*
 * Maps a request body to a CreateMeetingRequest where only conversation_id is required; a missing
 * name becomes an empty string and a missing scheduled flag becomes false. For example,
 * {"conversation_id":"c1"} decodes to conversation c1, name "" and scheduled false.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a CreateMeetingRequest from a request body with the keys
 * "conversation_id", "name", "scheduled".
 */
public class CreateMeetingRequestDecoder implements ContainerDecoder<CreateMeetingRequest> {

  @Override
  public CreateMeetingRequest decode(Container container) throws ContainerDecoderException {
    try {
      return new CreateMeetingRequest(
          container.getString("conversation_id"),
          container.optString("name", ""),
          container.optBoolean("scheduled", false)
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // A missing conversation_id or a value of the wrong type is wrapped together with the body
      // and the target class, so callers deal with a single exception type.
      throw new ContainerDecoderException(container, CreateMeetingRequest.class, exception);
    }
  }
}
