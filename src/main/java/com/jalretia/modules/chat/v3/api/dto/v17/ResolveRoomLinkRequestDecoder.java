/*
 * Builds a ResolveRoomLinkRequest from a request body whose single required key is "hash".
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a ResolveRoomLinkRequest from a request body with the keys
 * "hash".
 */
public class ResolveRoomLinkRequestDecoder implements ContainerDecoder<ResolveRoomLinkRequest> {

  @Override
  public ResolveRoomLinkRequest decode(Container container) throws ContainerDecoderException {
    try {
      // The hash is handed on exactly as read, with no trimming or format check in this decoder.
      return new ResolveRoomLinkRequest(
          container.getString("hash")
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // A missing or non-string "hash" becomes ContainerDecoderException carrying the body and
      // ResolveRoomLinkRequest.class.
      throw new ContainerDecoderException(container, ResolveRoomLinkRequest.class, exception);
    }
  }
}
