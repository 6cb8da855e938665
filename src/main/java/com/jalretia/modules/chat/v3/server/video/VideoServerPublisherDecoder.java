/*
 * Decodes a video room's publisher entry. Each element of its required streams list goes through
 * the stream decoder, the participant id becomes a FeedId, and the display name defaults to "". A
 * RuntimeException raised while decoding is rethrown as ContainerDecoderException carrying the
 * whole publisher container.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;

import java.util.ArrayList;
import java.util.List;

public class VideoServerPublisherDecoder implements ContainerDecoder<VideoServerPublisher>
{
  private final VideoServerPublisherStreamDecoder mStreamDecoder;

  @Inject
  public VideoServerPublisherDecoder(VideoServerPublisherStreamDecoder streamDecoder)
  {
    mStreamDecoder = streamDecoder;
  }

  @Override
  public VideoServerPublisher decode(Container container) throws ContainerDecoderException
  {
    try
    {
      List<VideoServerPublisherStream> streams = new ArrayList<>();
      // Every stream must decode, or no publisher is returned at all.
      for( Container stream : container.getListContainer(VideoServer.Field.STREAMS) )
      {
        streams.add(mStreamDecoder.decode(stream));
      }
      return new VideoServerPublisher(
        FeedId.fromString(container.getString(VideoServer.Field.PARTICIPANT_ID)),
        container.optString(VideoServer.Field.DISPLAY, ""),
        streams
      );
    }
    catch( RuntimeException e )
    {
      throw new ContainerDecoderException(container, VideoServerPublisher.class, e);
    }
  }
}
