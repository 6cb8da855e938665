package com.jalretia.modules.mobile.v2.as;

import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

/**
 * Builds the encoder that writes the response of one command for the device of a request.
 */
public interface EncoderCreator
{
  Encoder create(Context context);
}
