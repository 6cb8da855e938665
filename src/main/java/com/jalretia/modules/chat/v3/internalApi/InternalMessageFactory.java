/*
 * Hands out decoders for the four internal API message kinds, each being the static decode of the
 * type it yields, so a received Container can become a request, an answer or one of the two
 * errors.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.ContainerDecoder;

/**
 * The decoders of the messages servers exchange for internal APIs.
 */
public class InternalMessageFactory
{
  public ContainerDecoder<InternalRequest> forTypeInternalRequest()
  {
    return InternalRequest::decode;
  }

  public ContainerDecoder<InternalAnswer> forTypeInternalAnswer()
  {
    return InternalAnswer::decode;
  }

  public ContainerDecoder<UnknownInternalApiException> forTypeUnknownInternalApi()
  {
    return UnknownInternalApiException::decode;
  }

  public ContainerDecoder<BadInternalRequestException> forTypeBadInternalRequest()
  {
    return BadInternalRequestException::decode;
  }
}
