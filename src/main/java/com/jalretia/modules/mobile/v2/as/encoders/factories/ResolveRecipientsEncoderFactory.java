/*
 * Registers the one injected resolve-recipients encoder under each of seven EAS versions, from
 * 16.1 down to 2.5, in the inherited mMapEncoders map.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.encoders.commons.ResolveRecipientsEncoder;

@Singleton
public class ResolveRecipientsEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public ResolveRecipientsEncoderFactory(ResolveRecipientsEncoder resolveRecipientsEncoder) {

    // The same instance sits under every key, so all versions share one encoder and any state it
    // keeps.
    mMapEncoders.put(EasVersion.EAS_161, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_160, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_141, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_140, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_121, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_120, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_25, resolveRecipientsEncoder);
  }
}
