/*
 * Ties each policy to the name of the account attribute that holds its value. The name is fixed
 * per constant and read back through getAttribute, so a caller must allow for a null.
 */
package com.jalretia.modules.mobile.v2.engine.actions.provision;

/**
 * The device policies a Provision response can carry, each with the attribute of the account
 * (class of service) that holds its value, when there is one.
 */
public enum PolicyType
{
  /**
   * Three constants carry no attribute: this one, AttachmentsEnabled and MaxAttachmentSize.
   */
  DevicePasswordEnabled(null),
  /**
   * Every named attribute is one shared prefix followed by the constant's own name, as here for
   * AlphanumericDevicePasswordRequired.
   */
  AlphanumericDevicePasswordRequired("zimbraMobilePolicyAlphanumericDevicePasswordRequired"),
  PasswordRecoveryEnabled("zimbraMobilePolicyPasswordRecoveryEnabled"),
  RequireStorageCardEncryption("zimbraMobilePolicyRequireStorageCardEncryption"),
  AttachmentsEnabled(null),
  MinDevicePasswordLength("zimbraMobilePolicyMinDevicePasswordLength"),
  MaxInactivityTimeDeviceLock("zimbraMobilePolicyMaxInactivityTimeDeviceLock"),
  MaxDevicePasswordFailedAttempts("zimbraMobilePolicyMaxDevicePasswordFailedAttempts"),
  MaxAttachmentSize(null),
  AllowSimpleDevicePassword("zimbraMobilePolicyAllowSimpleDevicePassword"),
  DevicePasswordExpiration("zimbraMobilePolicyDevicePasswordExpiration"),
  DevicePasswordHistory("zimbraMobilePolicyDevicePasswordHistory"),
  AllowStorageCard("zimbraMobilePolicyAllowStorageCard"),
  AllowCamera("zimbraMobilePolicyAllowCamera"),
  RequireDeviceEncryption("zimbraMobilePolicyRequireDeviceEncryption"),
  AllowUnsignedApplications("zimbraMobilePolicyAllowUnsignedApplications"),
  AllowUnsignedInstallationPackages("zimbraMobilePolicyAllowUnsignedInstallationPackages"),
  MinDevicePasswordComplexCharacters("zimbraMobilePolicyMinDevicePasswordComplexCharacters"),
  AllowWiFi("zimbraMobilePolicyAllowWiFi"),
  AllowTextMessaging("zimbraMobilePolicyAllowTextMessaging"),
  AllowPOPIMAPEmail("zimbraMobilePolicyAllowPOPIMAPEmail"),
  AllowBluetooth("zimbraMobilePolicyAllowBluetooth"),
  AllowIrDA("zimbraMobilePolicyAllowIrDA"),
  RequireManualSyncWhenRoaming("zimbraMobilePolicyRequireManualSyncWhenRoaming"),
  AllowDesktopSync("zimbraMobilePolicyAllowDesktopSync"),
  MaxCalendarAgeFilter("zimbraMobilePolicyMaxCalendarAgeFilter"),
  AllowHTMLEmail("zimbraMobilePolicyAllowHTMLEmail"),
  MaxEmailAgeFilter("zimbraMobilePolicyMaxEmailAgeFilter"),
  MaxEmailBodyTruncationSize("zimbraMobilePolicyMaxEmailBodyTruncationSize"),
  MaxEmailHTMLBodyTruncationSize("zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize"),
  RequireSignedSMIMEMessages("zimbraMobilePolicyRequireSignedSMIMEMessages"),
  RequireEncryptedSMIMEMessages("zimbraMobilePolicyRequireEncryptedSMIMEMessages"),
  RequireSignedSMIMEAlgorithm("zimbraMobilePolicyRequireSignedSMIMEAlgorithm"),
  RequireEncryptionSMIMEAlgorithm("zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm"),
  AllowSMIMEEncryptionAlgorithmNegotiation("zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation"),
  AllowSMIMESoftCerts("zimbraMobilePolicyAllowSMIMESoftCerts"),
  AllowBrowser("zimbraMobilePolicyAllowBrowser"),
  AllowConsumerEmail("zimbraMobilePolicyAllowConsumerEmail"),
  AllowRemoteDesktop("zimbraMobilePolicyAllowRemoteDesktop"),
  AllowInternetSharing("zimbraMobilePolicyAllowInternetSharing"),
  UnapprovedInROMApplicationList("zimbraMobilePolicyUnapprovedInROMApplicationList"),
  /**
   * The list ends here; thirty-nine of the forty-two constants name an attribute.
   */
  ApprovedApplicationList("zimbraMobilePolicyApprovedApplicationList");

  /**
   * Null for the three constants built with null; otherwise it is the exact string passed to the
   * constructor.
   */
  private final String mAttribute;

  /**
   * Enum constructors are private by the language, so the set of policies and their attributes is
   * fixed at compile time.
   */
  PolicyType(String attribute)
  {
    mAttribute = attribute;
  }

  /**
   * The attribute holding the value, or null for the policies the server derives from others.
   */
  public String getAttribute()
  {
    return mAttribute;
  }
}
