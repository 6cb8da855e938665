/*
 * Decodes an answer to a meeting call, turning the "type_of_answer" text into a
 * MeetingSession.AnswerType constant.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerDecoder;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;
import com.jalretia.modules.chat.v3.server.websockets.MeetingSession;

/**
 * Decodes a SendMeetingAnswerRequest from a request body with the keys
 * "meeting_id", "type_of_answer".
 */
public class SendMeetingAnswerRequestDecoder implements ContainerDecoder<SendMeetingAnswerRequest> {

  @Override
  public SendMeetingAnswerRequest decode(Container container) throws ContainerDecoderException {
    try {
      // The text is upper-cased before Enum.valueOf, so a client may send the answer name in any
      // letter case. A name that matches no constant makes valueOf throw IllegalArgumentException,
      // which the catch below turns into ContainerDecoderException just as it does for a missing
      // key.
      return new SendMeetingAnswerRequest(
          container.getString("meeting_id"),
          MeetingSession.AnswerType.valueOf(container.getString("type_of_answer").toUpperCase())
      );
    } catch (IllegalArgumentException | MetadataKeyNotFoundError | MetadataKeyInvalidTypeFoundError exception) {
      // The body and SendMeetingAnswerRequest.class travel with the exception, whether the failure
      // was a missing key or an unknown answer.
      throw new ContainerDecoderException(container, SendMeetingAnswerRequest.class, exception);
    }
  }
}
