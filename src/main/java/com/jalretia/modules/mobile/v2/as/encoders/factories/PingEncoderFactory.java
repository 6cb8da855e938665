/*
 * Registers the one injected ping encoder under each of seven EAS versions, from 16.1 down to 2.5,
 * in the inherited mMapEncoders map.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.encoders.commons.PingEncoder;

public class PingEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public PingEncoderFactory(PingEncoder pingEncoder) {

    mMapEncoders.put(EasVersion.EAS_161, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_160, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_141, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_140, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_121, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_120, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_25, pingEncoder);
  }
}
