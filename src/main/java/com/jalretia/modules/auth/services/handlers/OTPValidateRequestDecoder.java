/*
 * Builds an OTPValidateRequest from a container using the encoder's key names.
 */
package com.jalretia.modules.auth.services.handlers;

import com.jalretia.lib.Container;
import com.jalretia.lib.Decoder;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.httpresponse.v1.OTPValidateRequest;

/**
 * Reads what OTPValidateRequestEncoder writes; an absent secureDevice means false.
 */
public class OTPValidateRequestDecoder implements Decoder<OTPValidateRequest> {

  @Override
  public Try<OTPValidateRequest> decode(Container container) {
    // Any exception thrown while reading the id or code becomes a failed Try instead of
    // propagating.
    return Try.of(() -> new OTPValidateRequest(
        container.getString(OTPValidateRequestEncoder.ID),
        container.getString(OTPValidateRequestEncoder.CODE),
        container.optBoolean(OTPValidateRequestEncoder.SECURE_DEVICE, false)
    ));
  }
}
