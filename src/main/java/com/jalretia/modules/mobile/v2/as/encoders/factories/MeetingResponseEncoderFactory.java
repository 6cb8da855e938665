/*
 * Registers the one injected meeting-response encoder under each of seven EAS versions, from 16.1
 * down to 2.5, in the inherited mMapEncoders map.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MeetingResponseEncoder;

@Singleton
public class MeetingResponseEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public MeetingResponseEncoderFactory(MeetingResponseEncoder meetingResponseEncoder) {

    // Every key holds the same object, so any state that encoder keeps is shared across all
    // versions.
    mMapEncoders.put(EasVersion.EAS_161, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_160, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_141, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_140, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_121, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_120, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_25, meetingResponseEncoder);
  }
}
