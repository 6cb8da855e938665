/*
 * Gives typed access to the configuration object of global scope. Every generic read, write,
 * element edit or delete in this class is passed to the inherited Config methods with
 * ObjectId.GLOBAL_ID as the target. Each named getter or setter pairs one field of the injected
 * AttributeList with a conversion: stored Long values are narrowed to int or byte, strings become
 * enums or versions, and containers become domain objects, maps or sets. Composite values such as
 * the ABQ message containers are changed by reading the whole container, editing it and writing it
 * back with the matching setter. Besides the attribute list, this class keeps no state of its own.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.chat.server.IceCandidateConfig;
import com.jalretia.modules.mobile.abq.ABQMode;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.powerstore.papi.StoreConfiguration;
import com.jalretia.utils.SemicolonStringDivisor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class GlobalConfig extends Config {

  /**
   * The config type that getType reports, and the filter applied to the shared attribute catalog
   * in getAttributeList.
   */
  private static final ConfigType sType = ConfigType.global;

  /**
   * Injected catalog of attribute definitions; every named accessor below reads or writes exactly
   * one of its fields.
   */
  private final AttributeList mAttributeList;

  /**
   * The accessor goes to Config, which performs the actual storage lookups; the attribute list is
   * kept here only to pick attributes.
   */
  @Inject
  public GlobalConfig(
      final ConfigObjectAccessor configObjectAccessor,
      final AttributeList attributeList
  ) {
    super(configObjectAccessor);
    mAttributeList = attributeList;
  }

  <T> T getValue(Attribute attribute) {
    // T is inferred from the caller's target type, e.g. long in getCachingThreshold, so the caller
    // decides what the stored value is treated as.
    return this.getValue(ObjectId.GLOBAL_ID, attribute);
  }

  <T> T getValueNotInherited(Attribute attribute) {
    // Same routing to the global object as getValue, but through the superclass's not-inherited
    // lookup.
    return this.getValueNotInherited(ObjectId.GLOBAL_ID, attribute);
  }

  @Override
  public List<Attribute> getAttributeList() {
    // Narrows the full catalog to the attributes whose type is global.
    return mAttributeList.listOfType(sType);
  }

  @Override
  public ConfigType getType() {
    return sType;
  }

  public <T> boolean addElement(
      final Attribute attribute, final T element
  ) throws ZxError {
    // Passes the superclass result back unchanged.
    return this.addElement(ObjectId.GLOBAL_ID, attribute, element);
  }

  public <T> void removeElement(
      final Attribute attribute, final T element
  )
      throws ZxError {
    this.removeElement(ObjectId.GLOBAL_ID, attribute, element);
  }

  public void deleteAttribute(final Attribute attribute)
      throws InvalidValueForAttributeError {
    this.deleteAttribute(ObjectId.GLOBAL_ID, attribute);
  }

  public <T> void setAttribute(
      final Attribute attribute, final T value
  )
      throws InvalidValueForAttributeError {
    this.setAttribute(ObjectId.GLOBAL_ID, attribute, value);
  }

  public <T> void editElement(
      final Attribute attribute,
      final T oldValue,
      final T element) throws ZxError {
    this.editElement(ObjectId.GLOBAL_ID, attribute, oldValue, element);
  }

  public long getCachingThreshold() {
    // T is inferred as Long here and then unboxed to long, so if no value comes back the unboxing
    // throws NullPointerException.
    return getValue(mAttributeList.indexerCachingThreshold);
  }

  public long getCacheMaxSize() {
    return getValue(mAttributeList.indexerCacheMaxSize);
  }

  public boolean getOdfParsingEnabled() {
    return getValue(mAttributeList.odfParsingEnabled);
  }

  public boolean getArchivesParsingEnabled() {
    return getValue(mAttributeList.archivesParsingEnabled);
  }

  public boolean getMicrosoftParsingEnabled() {
    return getValue(mAttributeList.microsoftParsingEnabled);
  }

  public boolean getPdfParsingEnabled() {
    return getValue(mAttributeList.pdfParsingEnabled);
  }

  public boolean getRtfParsingEnabled() {
    return getValue(mAttributeList.rtfParsingEnabled);
  }

  public boolean canDownloadUpdates() {
    return getValue(mAttributeList.downloadUpdates);
  }

  public Collection<S3BucketConfiguration> getS3BucketConfigurations() {
    return getValue(mAttributeList.s3BucketConfigurations);
  }

  public Collection<StoreConfiguration> getStoreConfigurations() {
    // The stored value is a collection of raw containers, and each one is converted by
    // StoreConfiguration.fromContainer into a new list.
    final Collection<Container> containerCollection = getValue(mAttributeList.storeConfigurations);
    return containerCollection.stream().map(StoreConfiguration::fromContainer).collect(
        Collectors.toList());
  }

  public int getAdminVersion() {
    // adminVersion is stored as a Long; intValue keeps only the low 32 bits, so 4294967301 (2^32 +
    // 5) would come back as 5.
    return ((Long) getValue(mAttributeList.adminVersion)).intValue();
  }

  public void setAdminVersion(final int value) throws InvalidValueForAttributeError {
    // Widened to long so that the stored type matches the Long cast in getAdminVersion.
    setAttribute(mAttributeList.adminVersion, (long) value);
  }

  /* Message chat group */
  public boolean getTeamChatEnabled() {
    return getValue(mAttributeList.teamChatEnabled);
  }

  public Set<IceCandidateConfig> getIceServerList() {
    // Each stored server is a container with url, username and credential keys, and each is turned
    // into one IceCandidateConfig.
    final Set<Container> servers = getValue(mAttributeList.teamChatIceServerList);
    // Sized to the number of stored entries; skipped entries only leave the capacity unused.
    final Set<IceCandidateConfig> iceCandidateConfigSet = new HashSet<>(servers.size());
    for (final Container server : servers) {
      final String url = server.optString("url", "");
      final String username = server.optString("username", "");
      // The password is taken from the "credential" key. A missing username or credential becomes
      // an empty string instead of null.
      final String password = server.optString("credential", "");

      // Entries without a url, or with an empty one, are dropped rather than failing the whole
      // list.
      if (url.isEmpty()) {
        continue;
      }

      iceCandidateConfigSet.add(new IceCandidateConfig(url, username, password));
    }

    return iceCandidateConfigSet;
  }

  /* ABQ group */
  public ABQMode getABQMode() {
    // The stored value is a string; setABQMode writes abqMode.name(), which is the form parsed
    // here.
    return ABQMode.fromStringSilent(getValue(mAttributeList.abqMode));
  }

  public int getABQNotificationsInterval() {
    final Long value = getValue(mAttributeList.abqNotificationsInterval);
    // Narrowed from the stored Long, while setAbqNotificationInterval stores the full long.
    return value.intValue();
  }

  public void setABQMode(final ABQMode abqMode) throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.abqMode, abqMode.name());
  }

  public void setAbqNotificationInterval(final long time)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.abqNotificationsInterval, time);
  }

  /* Core group */
  public Long getMinHeapSizePercent() {
    return getValue(mAttributeList.coreMinHeapSize);
  }

  public boolean canSendSensitiveData() {
    return getValue(mAttributeList.coreSendFullErrorReports);
  }

  public String getNotificationMailFrom() {
    final String mailFrom = getValue(mAttributeList.coreNotificationMailFrom);
    // The stored sender value is split into semicolon-separated parts by SemicolonStringDivisor.
    final SemicolonStringDivisor semicolonStringDivisor = new SemicolonStringDivisor();
    final Set<String> addresses = semicolonStringDivisor.getParts(mailFrom);
    // Returns whichever part the set's iterator yields first; an empty set makes next() throw
    // NoSuchElementException.
    return addresses.iterator().next();
  }

  public Collection<String> getNotificationEmailAddresses() {
    return getValue(mAttributeList.coreNotificationMail);
  }

  public SeverityLevel getLogLevel() {
    // The level is stored as a Long and cut to a byte before lookup; byteValue keeps only the low
    // 8 bits, so 258 would become 2.
    return SeverityLevel.fromByte(((Long) getValue(mAttributeList.coreLogLevel)).byteValue());
  }

  public boolean getOverrideNEMobile() {
    return getValue(mAttributeList.coreOverrideNEMobile);
  }

  public SeverityLevel getNotificationLevel() {
    return SeverityLevel.fromByte(
        ((Long) getValue(mAttributeList.coreNotificationLevel)).byteValue());
  }

  public Set<String> getLicenseWarningContacts() {
    return getValue(mAttributeList.coreLicenseWarningRecipients);
  }

  public boolean isClientMobileSharedFolderEnabled() {
    return getValue(mAttributeList.coreClientMobileSharedFoldersEnabled);
  }

  public boolean canSendErrorLog() {
    return getValue(mAttributeList.coreSendJalretiaErrorLog);
  }

  public boolean isClientMobilePasswordEnabled() {
    return getValue(mAttributeList.coreClientMobilePasswordEnabled);
  }

  public boolean getNotifyUpdates() {
    return getValue(mAttributeList.coreNotifyUpdates);
  }

  /* Mobile module group */
  public boolean isMobileModuleEnabledOnStartup() {
    return getValue(mAttributeList.mobileModuleEnabledAtStartup);
  }

  public Long getWindowSizeLimit() {
    return getValue(mAttributeList.mobileWindowSizeLimit);
  }

  public long getMaxPingHeartbeat() {
    return getValue(mAttributeList.mobileMaxPingHeartbeat);
  }

  public EasVersion getMaxSamsungVersion() {
    // The explicit cast fixes T to String for the EasVersion constructor argument.
    return new EasVersion((String) getValue(mAttributeList.mobileMaxSamsungVersion));
  }

  public EasVersion getMaxGlobalVersion() {
    return new EasVersion((String) getValue(mAttributeList.mobileMaxGlobalVersion));
  }

  public boolean isProvisioningEnabled() {
    return getValue(mAttributeList.mobileDeviceManagementEnabled);
  }

  public boolean isTestingEnabled() {
    return getValue(mAttributeList.mobileTestingEnabled);
  }

  public boolean isImapDeleletedFilterEnabled() {
    return getValue(mAttributeList.mobileImapDeletedFilterEnabled);
  }

  public boolean isInstantNotification() {
    return getValue(mAttributeList.mobileUseInstantNotifications);
  }

  public long getNotificationLatency() {
    return getValue(mAttributeList.mobileNotificationsLatency);
  }

  public Long getFilterDaysLimit() {
    return getValue(mAttributeList.mobileFilterDaysLimit);
  }

  /* Powerstore group */
  public boolean isPowerstoreModuleEnabledOnStartup() {
    return getValue(mAttributeList.powerstoreModuleEnabledAtStartup);
  }

  public boolean isMoveSchedulingEnabled() {
    return getValue(mAttributeList.powerstoreMoveSchedulingEnabled);
  }

  public Long getMoveStartTime() {
    return getValue(mAttributeList.powerstoreMoveStartTime);
  }

  public boolean isHSMEnabledOnNE() {
    return getValue(mAttributeList.powerstoreEnableHsmOnNe);
  }

  public long getPowerstoreSpaceThreshold() {
    return getValue(mAttributeList.powerstoreSpaceThreshold);
  }

  public void setHSMEnabled(final boolean enabled) throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.powerstoreEnableHsmOnNe, enabled);
  }

  /* SSO */
  public SamlProperties getSamlProperties() {
    // The cast fixes T to Container so that SamlProperties.fromContainer can build the properties
    // object.
    return SamlProperties.fromContainer((Container) getValue(mAttributeList.samlProperties));
  }

  public Map<String, String> getCosMapping() {
    // The container is iterated as String-to-Object entries and copied into a new HashMap, so
    // later changes to the map do not touch the stored container.
    final Container container = getValue(mAttributeList.ssoGroupsToCosMapping);
    final Map<String, String> map = new HashMap<>();
    for (final Map.Entry<String, Object> entry : container) {
      // Each value is cast to String, and a non-string value throws ClassCastException here.
      map.put(entry.getKey(), (String) entry.getValue());
    }
    return map;
  }

  public Map<String, List<String>> getDistListMapping() {
    final Container container = getValue(mAttributeList.ssoGroupsToDistListMapping);
    final Map<String, List<String>> map = new HashMap<>();
    for (final Map.Entry<String, Object> entry : container) {
      // An unchecked cast: the element types of the list are not checked here, so a wrong element
      // type surfaces only when a caller reads it.
      map.put(entry.getKey(), (List<String>) entry.getValue());
    }
    return map;
  }

  public boolean getEnableAutoProvisioning() {
    return getValue(mAttributeList.ssoProvisioningEnabled);
  }

  public boolean getEnableSsoGroupsSync() {
    return getValue(mAttributeList.ssoGroupsSyncEnabled);
  }

  /* ABQ messages group */
  public Container getAbqMessagesQuarantined() {
    return getValue(mAttributeList.mobileAbqMessageQuarantined);
  }

  public void setAbqMessagesQuarantined(final Container abqMessages)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.mobileAbqMessageQuarantined, abqMessages);
  }

  public Container getAbqMessagesBlocked() {
    return getValue(mAttributeList.mobileAbqMessageBlocked);
  }

  public void setAbqMessagesBlocked(final Container abqMessages)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.mobileAbqMessageBlocked, abqMessages);
  }

  public Container getAbqMessageByType(final DeviceStatus type) {
    // Only Blocked and Quarantined have stored message attributes; any other status throws
    // UnsupportedOperationException, as in the setter and empty methods below.
    switch (type) {
      case Blocked:
        return getAbqMessagesBlocked();
      case Quarantined:
        return getAbqMessagesQuarantined();
      default:
        throw new UnsupportedOperationException();
    }
  }

  public void setAbqMessageByType(
      final DeviceStatus type, final Container container
  ) throws InvalidValueForAttributeError {
    switch (type) {
      case Blocked:
        setAbqMessagesBlocked(container);
        break;
      case Quarantined:
        setAbqMessagesQuarantined(container);
        break;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public void emptyAbqMessageByType(final DeviceStatus type)
      throws InvalidValueForAttributeError {
    switch (type) {
      case Blocked:
        // Removes the attribute outright instead of writing an empty container.
        deleteAttribute(mAttributeList.mobileAbqMessageBlocked);
        break;
      case Quarantined:
        deleteAttribute(mAttributeList.mobileAbqMessageQuarantined);
        break;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public boolean removeAbqMessageByType(
      final DeviceStatus deviceStatus,
      final String localeAsString
  ) throws InvalidValueForAttributeError {
    // Read-modify-write: the container for the status is fetched, the locale key is removed, and
    // the whole container is written back.
    final Container abqMessageByType = getAbqMessageByType(deviceStatus);
    if (abqMessageByType.has(localeAsString)) {
      abqMessageByType.remove(localeAsString);

      // This write-back stores the change through the accessor; when the key is absent nothing is
      // written and false is returned.
      setAbqMessageByType(deviceStatus, abqMessageByType);
      return true;
    } else {
      return false;
    }

  }

  /* Metrics group */

  public Container getGraphiteConfiguration() {
    return getValue(mAttributeList.metricsGraphiteEndpoint);
  }

  public long getMetricsInterval() {
    return getValue(mAttributeList.metricsInterval);
  }

  public double[] getMetricsPercentiles() {
    // The stored string holds comma-separated percentiles, e.g. "0.5,0.95,0.99" becomes {0.5,
    // 0.95, 0.99}.
    final String string = getValue(mAttributeList.metricsPercentiles);
    final String[] splittedPercentiles = string.split(",");
    final double[] dPercentiles = new double[splittedPercentiles.length];
    for (int idx = 0; idx < splittedPercentiles.length; ++idx) {
      // parseDouble trims surrounding whitespace, so "0.5, 0.99" also parses. An empty part, as in
      // "0.5,,0.9" or an empty stored string, throws NumberFormatException.
      dPercentiles[idx] = Double.parseDouble(splittedPercentiles[idx]);
    }
    return dPercentiles;
  }

  /* Login Page group */

  public String getLoginPageBackgroundImagePath() {
    return this.getValue(mAttributeList.loginPageBackgroundImage);
  }

  public String getLoginPageLogoPath() {
    return this.getValue(mAttributeList.loginPageLogo);
  }

  public Container getLoginPageColorPalette() {
    return this.getValue(mAttributeList.loginPageColorPalette);
  }

  public String getLoginPageFaviconPath() {
    return this.getValue(mAttributeList.loginPageFavicon);
  }

  public String getLoginPageSkinLogoAppBanner() {
    return this.getValue(mAttributeList.loginPageSkinLogoAppBanner);
  }

  public String getLoginPageSkinLogoURL() {
    return this.getValue(mAttributeList.loginPageSkinLogoURL);
  }

  public String getLoginPageTitle() {
    return this.getValue(mAttributeList.loginPageTitle);
  }

  public void setLoginPageBackgroundImagePath(final String path)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageBackgroundImage, path);
  }

  public void setLoginPageLogoPath(final String path)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageLogo, path);
  }

  public void setLoginPageColorPalette(final Container palette)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageColorPalette, palette);
  }

  public void setLoginPageFaviconPath(final String path)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageFavicon, path);
  }

  public void setLoginPageDomainName(final String value) throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageFavicon, value);
  }

  public void setLoginPageSkinLogoAppBanner(final String value)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageSkinLogoAppBanner, value);
  }

  public void setLoginPageSkinLogoURL(final String value) throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageSkinLogoURL, value);
  }

  public void setLoginPageTitle(final String value) throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.loginPageTitle, value);
  }

  /* Authentication group */
  /* Authentication > 2FA */
  public Container getPolicyForService(final Credential.Service service) {
    // The attribute that holds a service's policy is looked up through
    // Credential.Service.getAttribute; null means the service has no policy attribute.
    final Attribute<Container> attribute = Credential.Service.getAttribute(mAttributeList, service);

    // Fails with UnsupportedOperationException before any read is attempted for a service that has
    // no attribute.
    if (Objects.isNull(attribute)) {
      throw new UnsupportedOperationException();
    }
    return this.getValue(attribute);
  }

  public void setPolicyForService(final Credential.Service service,
      final Container mfaServiceConfiguration)
      throws InvalidValueForAttributeError {
    final Attribute<Container> attribute = Credential.Service.getAttribute(mAttributeList, service);

    // Same guard as in getPolicyForService, so nothing is written for a service that has no
    // attribute.
    if (Objects.isNull(attribute)) {
      throw new UnsupportedOperationException();
    }

    setAttribute(attribute, mfaServiceConfiguration);
  }


  public void setTrustedDeviceExpiration(
      final Long expirationTimeInSeconds
  ) throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.authTrustedDeviceExpiration, expirationTimeInSeconds);
  }

  public Long getTrustedDeviceExpiration() {
    return this.getValue(mAttributeList.authTrustedDeviceExpiration);
  }

  public void setLastPublicHostnameNotification(
      final Long lastNotificationTime)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.authLastPublicHostnameNotification, lastNotificationTime);
  }

  public Long getLastPublicHostnameNotification() {
    return this.getValue(mAttributeList.authLastPublicHostnameNotification);
  }
  /* Authentication > 2FA END */

  public boolean useOnlyJalretiaAuthentication() {
    return getValue(mAttributeList.authJalretiaAuthenticationOnly);
  }

  public void setOnlyJalretiaAuthentication(final boolean useOnlyJalretiaAuth)
      throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.authJalretiaAuthenticationOnly, useOnlyJalretiaAuth);
  }

  public boolean createKeyAtStartup() {
    return getValue(mAttributeList.authCreateKeyAtStartup);
  }

  /* Team group */
  public long getTeamDeleteMessageTimeLimit() {
    return getValue(mAttributeList.teamDeleteMessageTimeLimit);
  }

  public boolean canForwardMessages() {
    return getValue(mAttributeList.teamCanForwardMessages);
  }

  public long getTeamEditMessageTimeLimit() {
    return getValue(mAttributeList.teamEditMessageTimeLimit);
  }

  public boolean canReplyToMessages() {
    return getValue(mAttributeList.teamCanReplyToMessages);
  }

  public Container getHABs() {
    return getValue(mAttributeList.HABAdditionalAddressBook);
  }

  public void setHABs(Container habs) throws InvalidValueForAttributeError {
    setAttribute(mAttributeList.HABAdditionalAddressBook, habs);
  }

  public void setOtpDiscrepancy(final long discrepancy)
      throws InvalidValueForAttributeError {
    this.setAttribute(mAttributeList.authOtpDiscrepancy, discrepancy);
  }

  public long getOtpDiscrepancy() {
    return this.getValue(mAttributeList.authOtpDiscrepancy);
  }

  public void setRetryBeforeTokenInvalidation(final long maxRetry)
      throws InvalidValueForAttributeError {
    this.setAttribute(mAttributeList.authRetryBeforeTokenInvalidation, maxRetry);
  }

  public long getRetryBeforeTokenInvalidation() {
    return this.getValue(mAttributeList.authRetryBeforeTokenInvalidation);
  }

  public void setRetryBeforeOtpInvalidation(final long maxRetry)
      throws InvalidValueForAttributeError {
    this.setAttribute(mAttributeList.authRetryBeforeOtpInvalidation, maxRetry);
  }

  public long getRetryBeforeOtpInvalidation() {
    return this.getValue(mAttributeList.authRetryBeforeOtpInvalidation);
  }

  public Boolean isAuthMissingPublicServiceHostnameNotificationEnabled() {
    return this.getValue(mAttributeList.authMissingPublicServiceHostnameNotificationEnabled);
  }

  public void setAuthDebug(final boolean value) throws InvalidValueForAttributeError {
    this.setAttribute(mAttributeList.authDebugHandler, value);
  }

  public boolean isAuthDebugEnabled() {
    return this.getValue(mAttributeList.authDebugHandler);
  }

  public Set<Container> getVideoServerInstancesConfigEntries() {
    return getValue(mAttributeList.teamVideoServerInstances);
  }

  public void addVideoServerInstanceConfigEntry(final Container videoServerInstanceConfigEntry)
      throws ZxError {
    addElement(mAttributeList.teamVideoServerInstances, videoServerInstanceConfigEntry);
  }

  public void removeVideoServerInstanceConfigEntry(final Container videoServerInstanceConfigEntry)
      throws ZxError {
    removeElement(mAttributeList.teamVideoServerInstances, videoServerInstanceConfigEntry);
  }

  public Set<String> getContentExtractorEndpoints() {
    // The stored collection is copied into a new HashSet, so duplicates collapse and callers can
    // change the result without touching the stored value.
    return new HashSet<>((Collection<String>) this.getValue(mAttributeList.contentExtractionEndpoints));
  }

  public boolean hideUserPresenceUpdates() {
    return getValue(mAttributeList.teamHideUserPresenceUpdates);
  }

  public boolean hideMessageReads() {
    return getValue(mAttributeList.teamHideMessageReads);
  }

  public String getHAAuthDataDumpCronString() {
    return getValue(mAttributeList.haAuthDataDumpCronString);
  }

  public void setHAAuthDataDumpCronString(final String cronString)
      throws InvalidValueForAttributeError {
    this.setAttribute(mAttributeList.haAuthDataDumpCronString, cronString);
  }

  public boolean isAbqEnabledAtStartup() {
    return getValue(mAttributeList.mobileAbqServiceEnabledAtStartup);
  }

  public Long getDriveThreadPoolMaxConsecutiveMinutesFull() {
    return this.getValue(mAttributeList.driveThreadPoolMaxConsecutiveMinutesFull);
  }

  public Container getLicenseISPRetryPolicy() {
    return this.getValue(mAttributeList.licenseISPRetryPolicy);
  }

  public int getDriveZxLinkTimeoutInMillis() {
    // The timeout is stored in seconds as a Long.
    final Long timeoutInSeconds = this.getValue(mAttributeList.driveZxLinkTimeoutInSeconds);
    // The multiplication happens in int arithmetic, e.g. 30 seconds becomes 30000 ms; anything
    // above 2147483 seconds wraps past Integer.MAX_VALUE.
    return timeoutInSeconds.intValue() * 1000;
  }
}
