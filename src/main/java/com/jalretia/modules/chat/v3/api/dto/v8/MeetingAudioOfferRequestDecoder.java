/*
 * Decodes an audio offer, passing the nested description to RtcSessionDescriptionDecoder.
 */
package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

/**
 * Decodes a MeetingAudioOfferRequest from a request body with the keys
 * "meeting_id", "requester_session_id", "rtc_session_description".
 */
public class MeetingAudioOfferRequestDecoder implements ContainerDecoder<MeetingAudioOfferRequest> {

  @Override
  public MeetingAudioOfferRequest decode(Container container) throws ContainerDecoderException {
    try {
      // "rtc_session_description" must be a nested container holding "type" and "sdp". A missing
      // or non-container key is caught below, while a bad type or sdp inside it is reported by the
      // nested decoder under RtcSessionDescription.class.
      return new MeetingAudioOfferRequest(
          container.getString("meeting_id"),
          container.getString("requester_session_id"),
          new RtcSessionDescriptionDecoder().decode(container.getContainer("rtc_session_description"))
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // Failures found at this level are wrapped with the outer body and
      // MeetingAudioOfferRequest.class.
      throw new ContainerDecoderException(container, MeetingAudioOfferRequest.class, exception);
    }
  }
}
