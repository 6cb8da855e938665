/*
 * Reads the "type" and "sdp" keys of a nested container into an RtcSessionDescription, for the
 * offer and answer decoders of this package.
 */
package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a session description from a container with the keys "type" and "sdp".
 */
public class RtcSessionDescriptionDecoder implements ContainerDecoder<RtcSessionDescription> {

  @Override
  public RtcSessionDescription decode(Container container) throws ContainerDecoderException {
    try {
      // "type" is matched by Type.fromString without regard to case; a value such as "pranswer"
      // throws IllegalArgumentException, which is caught below like a missing key.
      return new RtcSessionDescription(
          RtcSessionDescription.Type.fromString(container.getString("type")),
          container.getString("sdp")
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // The nested container, not the outer request body, travels with the exception, along with
      // RtcSessionDescription.class.
      throw new ContainerDecoderException(container, RtcSessionDescription.class, exception);
    }
  }
}
