/*
 * Declares factory methods that each return the decoder for one meeting request body or for a
 * value nested in such bodies, such as an RTC session description or video server publisher data.
 * A caller picks a decoder by the type named in the method. The interface holds no state, and it
 * imposes no order of calls.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.modules.chat.v3.api.dto.v8.MeetingAudioOfferRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingMuteUserRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingScreenOfferRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingVideoInputAnswerRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v8.MeetingWebcamOfferRequestDecoder;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescriptionDecoder;
import com.jalretia.modules.chat.v3.server.video.VideoServerPublisherDecoder;
import com.jalretia.modules.chat.v3.server.video.VideoServerPublisherStreamDecoder;

public interface MeetingMessageFactory
{
  //////////// REQUESTS

  public MeetingVideoInputAnswerRequestDecoder forTypeMeetingVideoInputAnswerRequest();
  public MeetingWebcamOfferRequestDecoder forTypeMeetingWebcamOfferRequest();
  public MeetingScreenOfferRequestDecoder forTypeMeetingScreenOfferRequest();
  public MeetingAudioOfferRequestDecoder forTypeMeetingAudioOfferRequest();
  public MeetingMuteUserRequestDecoder forTypeMeetingMuteUserRequest();

  //////////// COMPLEX

  public RtcSessionDescriptionDecoder forTypeRtcSessionDescription();
  public VideoServerPublisherStreamDecoder forTypeVideoServerPublisherStream();
  public VideoServerPublisherDecoder forTypeVideoServerPublisher();
}
