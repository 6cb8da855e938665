package com.jalretia.modules.chat.v3.server.video;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescriptionDecoder;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads a subscriber reply or "updated" event of the video room: the streams listed in its plugin
 * data, each with the feed it carries and its mid, and the offer in its jsep. Entries without a
 * feed, such as the data channel, are skipped.
 */
class VideoSubscribeAnswerDecoder implements Function<Container, VideoSubscriptionAnswer>
{
  private final RtcSessionDescriptionDecoder mRtcSessionDescriptionDecoder;

  @Inject
  VideoSubscribeAnswerDecoder(RtcSessionDescriptionDecoder rtcSessionDescriptionDecoder)
  {
    mRtcSessionDescriptionDecoder = rtcSessionDescriptionDecoder;
  }

  @Override
  public VideoSubscriptionAnswer apply(Container answer)
  {
    Container data = answer.getContainer(VideoServer.Field.PLUGIN_DATA).getContainer(VideoServer.Field.DATA);
    Set<VideoServerSubscriptionStream> streams = new HashSet<>();
    for( Container stream : data.getListContainer(VideoServer.Field.STREAMS) )
    {
      if( stream.has(VideoServer.Field.FEED_ID) )
      {
        streams.add(new VideoServerSubscriptionStream(
          FeedId.fromString(stream.getString(VideoServer.Field.FEED_ID)),
          Optional.of(stream.getString(VideoServer.Field.MID))
        ));
      }
    }
    try
    {
      return new VideoSubscriptionAnswer(streams, mRtcSessionDescriptionDecoder.decode(answer.getContainer(VideoServer.Field.JSEP)));
    }
    catch( ContainerDecoderException e )
    {
      throw new VideoServerRuntimeException(e);
    }
  }
}
