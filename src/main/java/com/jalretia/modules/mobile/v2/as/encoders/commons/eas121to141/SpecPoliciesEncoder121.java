/*
 * Gives PoliciesEncoder the tag of each policy it knows and returns -1 for the rest, which
 * PoliciesEncoder then skips. The first twelve cases match SpecPoliciesEncoder120 tag for tag, and
 * the cases from AllowStorageCard on bring the set to 42 policies. A null type throws
 * NullPointerException from the switch.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.eas121to141;

import com.jalretia.modules.mobile.v2.as.encoders.commons.SpecPoliciesEncoder;
import com.jalretia.modules.mobile.v2.engine.actions.provision.PolicyType;

/**
 * The policies of the provisioning document from 12.1 on and their tags.
 */
public class SpecPoliciesEncoder121 implements SpecPoliciesEncoder
{
  @Override
  public int translateInWbml(PolicyType policyType)
  {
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
      // From here on, the policies have no tag in SpecPoliciesEncoder120; their tags run without
      // gaps from 0xE1B to 0xE36.
      case AllowStorageCard:
        return 0xE1B;
      case AllowCamera:
        return 0xE1C;
      case RequireDeviceEncryption:
        return 0xE1D;
      case AllowUnsignedApplications:
        return 0xE1E;
      case AllowUnsignedInstallationPackages:
        return 0xE1F;
      case MinDevicePasswordComplexCharacters:
        return 0xE20;
      case AllowWiFi:
        return 0xE21;
      case AllowTextMessaging:
        return 0xE22;
      case AllowPOPIMAPEmail:
        return 0xE23;
      case AllowBluetooth:
        return 0xE24;
      case AllowIrDA:
        return 0xE25;
      case RequireManualSyncWhenRoaming:
        return 0xE26;
      case AllowDesktopSync:
        return 0xE27;
      case MaxCalendarAgeFilter:
        return 0xE28;
      case AllowHTMLEmail:
        return 0xE29;
      case MaxEmailAgeFilter:
        return 0xE2A;
      case MaxEmailBodyTruncationSize:
        return 0xE2B;
      case MaxEmailHTMLBodyTruncationSize:
        return 0xE2C;
      case RequireSignedSMIMEMessages:
        return 0xE2D;
      case RequireEncryptedSMIMEMessages:
        return 0xE2E;
      case RequireSignedSMIMEAlgorithm:
        return 0xE2F;
      case RequireEncryptionSMIMEAlgorithm:
        return 0xE30;
      case AllowSMIMEEncryptionAlgorithmNegotiation:
        return 0xE31;
      case AllowSMIMESoftCerts:
        return 0xE32;
      case AllowBrowser:
        return 0xE33;
      case AllowConsumerEmail:
        return 0xE34;
      case AllowRemoteDesktop:
        return 0xE35;
      case AllowInternetSharing:
        return 0xE36;
      // Only these two are list policies. PoliciesEncoder opens this tag as a container and writes
      // one child for each comma-separated entry that is non-blank after trimming: hashes for the
      // approved list, names for the unapproved one. Example: "a, b,," yields the children a and
      // b.
      case UnapprovedInROMApplicationList:
        return 0xE37;
      case ApprovedApplicationList:
        return 0xE39;
      // Any other policy type returns -1.
      default:
        return -1;
    }
  }
}
