/*
 * Maps each EAS version to a send-mail encoder, splitting at 14.0. 14.0 and later share
 * SendMailEncoder140, and 12.1 down to 2.5 share StatusMailEncoder25.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141.SendMailEncoder140;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas25to121.StatusMailEncoder25;

@Singleton
public class SendMailEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public SendMailEncoderFactory(SendMailEncoder140 sendMailEncoderEas14x,
      StatusMailEncoder25 statusMailEncoder) {

    // The 16.x and 14.x keys all point to one SendMailEncoder140 instance.
    mMapEncoders.put(EasVersion.EAS_161, sendMailEncoderEas14x);
    mMapEncoders.put(EasVersion.EAS_160, sendMailEncoderEas14x);
    mMapEncoders.put(EasVersion.EAS_141, sendMailEncoderEas14x);
    mMapEncoders.put(EasVersion.EAS_140, sendMailEncoderEas14x);
    // From here down every key gets the older status-mail encoder, so 12.1, 12.0 and 2.5 share one
    // instance.
    mMapEncoders.put(EasVersion.EAS_121, statusMailEncoder);
    mMapEncoders.put(EasVersion.EAS_120, statusMailEncoder);
    mMapEncoders.put(EasVersion.EAS_25, statusMailEncoder);
  }
}
