/*
 * Decodes one stream of a publisher. The type, mindex and mid are required, and codec defaults to
 * "". A RuntimeException from any lookup is rethrown as ContainerDecoderException carrying the
 * stream container.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;

public class VideoServerPublisherStreamDecoder implements ContainerDecoder<VideoServerPublisherStream>
{
  @Override
  public VideoServerPublisherStream decode(Container container) throws ContainerDecoderException
  {
    try
    {
      return new VideoServerPublisherStream(
        container.getString(VideoServer.Field.STREAM_TYPE),
        container.getLong(VideoServer.Field.MINDEX),
        container.getString(VideoServer.Field.MID),
        container.optString(VideoServer.Field.CODEC, "")
      );
    }
    catch( RuntimeException e )
    {
      throw new ContainerDecoderException(container, VideoServerPublisherStream.class, e);
    }
  }
}
