/*
 * Registers the one injected move-items encoder under each of seven EAS versions, from 16.1 down
 * to 2.5, in the inherited mMapEncoders map.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MoveItemsEncoder;

@Singleton
public class MoveItemsEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public MoveItemsEncoderFactory(MoveItemsEncoder moveItemsEncoder) {
    // No version differs here, so supporting another version means one more put with the same
    // encoder.
    mMapEncoders.put(EasVersion.EAS_161, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_160, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_141, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_140, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_121, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_120, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_25, moveItemsEncoder);
  }

}
