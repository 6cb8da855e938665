/*
 * Builds the provisioning encoder chain for the context's EAS version and returns a new chain on
 * each call. From 12.0 on, the chain is ProvisionEncoder around ProvisionDataEncoder120, around
 * PoliciesEncoder, around a version-specific spec-policies encoder. Older versions use
 * ProvisionDataEncoder25 with no policies encoder. Only the spec-policies encoders are injected
 * and shared, and the wrappers are created per call.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.EncoderCreator;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.PoliciesEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.ProvisionEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141.ProvisionDataEncoder120;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141.SpecPoliciesEncoder120;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas121to141.SpecPoliciesEncoder121;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubSpecPoliciesEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.eas25.ProvisionDataEncoder25;

@Singleton
public class ProvisioningEncoderFactory implements EncoderCreator {

  private final SpecPoliciesEncoder121 mSpecPoliciesEncoder121;
  private final SpecPoliciesEncoder120 mSpecPoliciesEncoder120;
  private final StubSpecPoliciesEncoder mStubSpecPoliciesEncoder;

  @Inject
  public ProvisioningEncoderFactory(SpecPoliciesEncoder121 specPoliciesEncoder121,
      SpecPoliciesEncoder120 specPoliciesEncoder120,
      StubSpecPoliciesEncoder stubSpecPoliciesEncoder) {

    mSpecPoliciesEncoder121 = specPoliciesEncoder121;
    mSpecPoliciesEncoder120 = specPoliciesEncoder120;
    mStubSpecPoliciesEncoder = stubSpecPoliciesEncoder;
  }


  @Override
  public Encoder create(Context context) {
    // 12.1 and later, for example 14.0 or 16.1, all share mSpecPoliciesEncoder121. This test runs
    // before the 12.0 check.
    if (context.getEasVersion().isAtLeast(EasVersion.EAS_121)) {
      return new ProvisionEncoder(new ProvisionDataEncoder120(new PoliciesEncoder(mSpecPoliciesEncoder121)));
    } else {
      // Only exactly 12.0 reaches this return: it gets the same wrappers, but its policies come
      // from mSpecPoliciesEncoder120.
      if (context.getEasVersion().equals(EasVersion.EAS_120)) {
        return new ProvisionEncoder(new ProvisionDataEncoder120(new PoliciesEncoder(mSpecPoliciesEncoder120)));
      } else {
        // Any version below 12.0, such as 2.5, gets a data encoder built without any policies
        // encoder.
        return new ProvisionEncoder(new ProvisionDataEncoder25());
      }
    }
  }
}
