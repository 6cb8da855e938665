/*
 * Builds a VideoServerAttendee from the container's "id" and "display" strings. A missing or
 * mistyped key, or an IllegalArgumentException from the constructor, is rethrown as a
 * ContainerDecoderException that carries the source container and the target class.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

public class VideoServerAttendeeDecoder implements ContainerDecoder<VideoServerAttendee> {

  @Override
  public VideoServerAttendee decode(Container data) throws ContainerDecoderException {
    try {
      return new VideoServerAttendee(data.getString("id"),
        data.getString("display")
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      throw new ContainerDecoderException(data, VideoServerAttendee.class, exception);
    }
  }
}
