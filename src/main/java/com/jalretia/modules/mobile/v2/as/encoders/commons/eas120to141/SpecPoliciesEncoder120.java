/*
 * Maps a policy type to its element tag for PoliciesEncoder, which skips any policy for which this
 * returns a negative value.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.modules.mobile.v2.as.encoders.commons.SpecPoliciesEncoder;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

/**
 * The policies of the 12.0 provisioning document and their tags; the others give -1.
 */
public class SpecPoliciesEncoder120 implements SpecPoliciesEncoder
{
  @Override
  public int translateInWbml(PolicyType policyType)
  {
    // Twelve policies have tags here; anything else, the application lists included, returns -1
    // and is dropped from the document. A null type throws NullPointerException from the switch.
    switch (policyType)
    {
      case DevicePasswordEnabled:
        return 0xE0E;
      case AlphanumericDevicePasswordRequired:
        return 0xE0F;
      case RequireStorageCardEncryption:
        return 0xE10;
      case PasswordRecoveryEnabled:
        return 0xE11;
      case AttachmentsEnabled:
        return 0xE13;
      case MinDevicePasswordLength:
        return 0xE14;
      case MaxInactivityTimeDeviceLock:
        return 0xE15;
      case MaxDevicePasswordFailedAttempts:
        return 0xE16;
      case MaxAttachmentSize:
        return 0xE17;
      case AllowSimpleDevicePassword:
        return 0xE18;
      case DevicePasswordExpiration:
        return 0xE19;
      case DevicePasswordHistory:
        return 0xE1A;
      default:
        return -1;
    }
  }
}
