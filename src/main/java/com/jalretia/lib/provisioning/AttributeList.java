/*
 * Builds one injected registry of typed configuration attributes, each with a default value, the
 * config levels where it may be set, an optional validator and a name string. The constructor
 * first stores the injected collaborators, because several defaults, hierarchies and validators
 * read them. It then creates every attribute through an AttributeFactory or the Attribute
 * constructor, and last fills in the license retry defaults. No index is kept: getList reflects
 * over the declared Attribute fields on each call, and valueOf, valueOfIgnoreCase and listOfType
 * all filter that fresh list by name or by config level.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.NoSuchAttributeError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.modules.auth.services.saml.SamlPropertiesMetadataFactory;
import com.jalretia.modules.chat.v3.server.video.VideoServerAudioSamplingRate;
import com.jalretia.utils.PackageVendor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * The constructor creates every attribute object anew, so each AttributeList instance owns its own
 * set. The javax.inject Singleton scope is what lets injected users share one registry instead of
 * each holding a separate one.
 */
@Singleton
public class AttributeList
{
  /**
   * Default for privateKeyAlgorithm, built once when the class loads. Because it is static, every
   * AttributeList instance hands this same Container object to the factory as that attribute's
   * default, not a fresh copy made here.
   */
  private static final Container DEFAULT_ALGORITHM = new ContainerImpl();
  static {
    // The static initializer runs before any constructor can, so privateKeyAlgorithm always
    // receives a container that already holds the algorithm name and the length 2048.
    DEFAULT_ALGORITHM.putString("algorithm", "RSA");
    DEFAULT_ALGORITHM.putLong("length", 2048);
  }

  /**
   * getList finds each field declared as Attribute through reflection. Declaring a new one here
   * and assigning it in the constructor is therefore all it takes for valueOf, valueOfIgnoreCase
   * and listOfType to see it, and the final modifier makes the compiler insist on that assignment.
   */
  public final Attribute<Boolean> debranded;
  public final Attribute<Boolean> historyEnabled;
  public final Attribute<Boolean> videoChatEnabled;
  public final Attribute<Boolean> canStartIndexingService;
  public final Attribute<Boolean> pdfParsingEnabled;
  public final Attribute<Boolean> odfParsingEnabled;
  public final Attribute<Boolean> archivesParsingEnabled;
  public final Attribute<Boolean> microsoftParsingEnabled;
  public final Attribute<Boolean> rtfParsingEnabled;
  public final Attribute<Long> indexerCachingThreshold;
  public final Attribute<Long> indexerCacheMaxSize;
  public final Attribute<Long> backupLatencyHighThreshold;
  public final Attribute<Long> backupLatencyLowThreshold;
  public final Attribute<Boolean> downloadUpdates;
  public final Attribute<Boolean> canViewMail;
  public final Attribute<Boolean> canEditFeatures;
  public final Attribute<Long> domainAdminMaxMailQuota;
  public final Attribute<Long> domainMaxAccounts;
  public final Attribute<Long> mailDomainQuota;
  /**
   * Typed with DomainCOSMaxAccounts rather than a plain Container, and created in the constructor
   * through the Attribute constructor directly rather than through the factory.
   */
  public final Attribute<DomainCOSMaxAccounts> domainCOSMaxAccounts;
  public final Attribute<Long> adminVersion;
  public final Attribute<String> localStoreCachePath;
  public final Attribute<Long> localStoreCacheSize;
  /**
   * The type argument names the element type here. s3Stores and s3BucketConfigurations start from
   * an empty set of S3StoreDescriptor or S3BucketConfiguration values, just as stores and
   * storeConfigurations start from an empty set of Container elements.
   */
  public final Attribute<S3StoreDescriptor> s3Stores;
  public final Attribute<S3BucketConfiguration> s3BucketConfigurations;
  public final Attribute<Container> stores;
  public final Attribute<Container> storeConfigurations;
  public final Attribute<Long> configPort;
  public final Attribute<Long> configFdPort;
  public final Attribute<Long> configPortRange;
  public final Attribute<Boolean> configJGroupAdditionalLog;
  public final Attribute<Boolean> allowDlMemberAddAsFriend;
  public final Attribute<Boolean> ldapDumpEnabled;
  public final Attribute<Boolean> teamChatEnabled;
  /**
   * Deprecated fields are still assigned in the constructor and still returned by getList, so name
   * lookups and listOfType keep finding them.
   */
  @Deprecated
  public final Attribute<Long> teamChatEnabledUsersCount;
  public final Attribute<Long> chatNGDBVersion;
  public final Attribute<Container> teamChatIceServerList;
  public final Attribute<Long> teamChatGroupLimit;
  public final Attribute<Boolean> roomStoreEnabled;
  public final Attribute<String> incomingPath;
  public final Attribute<String> abqMode;
  public final Attribute<Long> abqNotificationsInterval;
  public final Attribute<Boolean> isDriveEnabledOnStartup;
  public final Attribute<Boolean> chatEmailHistoryEnabled;
  public final Attribute<Boolean> emailAppEnabled;
  public final Attribute<Boolean> driveAllowOnUnsupportedZimbraVersion;
  public final Attribute<Boolean> backupBloblessMode;
  public final Attribute<Boolean> backupChatEnabled;
  @Deprecated
  public final Attribute<String> driveSecondaryStore;
  public final Attribute<String> driveStore;
  public final Attribute<Long> driveMaxFileSize;
  public final Attribute<Long> driveMaxBufferQueueSize;
  public final Attribute<Long> driveMinBufferQueueSize;
  public final Attribute<Boolean> driveSharePublicLinkEnabled;
  public final Attribute<Long> driveMaxVersionRetentionDays;
  public final Attribute<Long> driveMaxVersionNumber;
  public final Attribute<Long> driveThreadPoolMaxConsecutiveMinutesFull;
  public final Attribute<Long> driveZxLinkTimeoutInSeconds;
  public final Attribute<Boolean> adminModuleEnabledAtStartup;
  public final Attribute<Boolean> adminLogEnabled;
  public final Attribute<String> adminLogPath;
  public final Attribute<Long> adminMaxAdminLogLines;
  public final Attribute<Long> adminMaxReadableLogsFromFile;
  public final Attribute<Boolean> adminViewMailEnabled;
  public final Attribute<Boolean> adminSendReportsToDelegated;
  @Deprecated
  public final Attribute<Container> backupBlobsStore;
  public final Attribute<String> backupDestPath;
  public final Attribute<Container> backupArchivingStore;
  public final Attribute<Long> backupMaxMetadataArchivesNumber;
  public final Attribute<Long> backupMetadataArchivingThreadsNumber;
  public final Attribute<Long> backupSmartScanStartTime;
  public final Attribute<Long> backupPurgeWeekDay;
  public final Attribute<Boolean> backupDoSmartScanOnStartup;
  public final Attribute<Boolean> backupSmartScanSchedulingEnabled;
  public final Attribute<Boolean> backupRealTimeScanner;
  public final Attribute<Long> backupItemsRetentionDays;
  public final Attribute<Long> backupAccountsRetentionDays;
  public final Attribute<Long> backupChatRetentionDays;
  public final Attribute<Long> backupSpaceThreshold;
  public final Attribute<Long> backupLocalMetadataThreshold;
  public final Attribute<Boolean> backupModuleEnabledAtStartup;
  public final Attribute<Boolean> backupBackupCustomizations;
  public final Attribute<Boolean> backupPurgeCustomizations;
  public final Attribute<Boolean> backupSaveIndex;
  public final Attribute<Long> backupMaxMetadataSize;
  public final Attribute<Boolean> backupMoveBlobsForRetention;
  public final Attribute<Long> backupMaxWaitingTime;
  public final Attribute<Long> backupMaxOperationPerAccount;
  public final Attribute<Long> backupCompressionLevel;
  public final Attribute<Long> backupNumberThreadsForItems;
  public final Attribute<Long> backupNumberThreadsForAccounts;
  public final Attribute<Boolean> backupOnTheFlyMetadata;
  public final Attribute<Boolean> backupSkipDLAndDynamicGroups;
  public final Attribute<Boolean> chatModuleEnabledAtStartup;
  public final Attribute<Boolean> chatLogEnabled;
  public final Attribute<Long> chatIntervalSaveUndelivered;
  public final Attribute<Long> chatMaxDLBuddies;
  public final Attribute<Boolean> chatUseLegacySSLPort;
  public final Attribute<Boolean> chatAllowUnencryptedPassword;
  public final Attribute<Boolean> chatSilentErrorReporting;
  public final Attribute<Boolean> teamChatCreateConversationEnabled;
  public final Attribute<Boolean> teamChatCreateGroupEnabled;
  public final Attribute<Boolean> teamChatCreateSpaceEnabled;
  public final Attribute<Boolean> teamChatCreateInstantMeetingEnabled;
  public final Attribute<Boolean> teamChatShareFileEnabled;
  public final Attribute<String> teamCrossDomainSearchMode;
  public final Attribute<Long> teamEditMessageTimeLimit;
  public final Attribute<Long> teamDeleteMessageTimeLimit;
  public final Attribute<Boolean> teamCanReplyToMessages;
  public final Attribute<Boolean> teamCanForwardMessages;
  public final Attribute<Boolean> teamChatVideoCodecAV1;
  public final Attribute<Boolean> teamChatVideoCodecH264;
  public final Attribute<Boolean> teamChatVideoCodecH265;
  public final Attribute<Boolean> teamChatVideoCodecVP8;
  public final Attribute<Boolean> teamChatVideoCodecVP9;
  public final Attribute<Long> teamChatWebcamBitrateCap;
  public final Attribute<Long> teamChatScreenBitrateCap;
  public final Attribute<Long> teamChatAudioSamplingRate;
  public final Attribute<Long> teamChatAudioLevelSensitivity;
  public final Attribute<Long> teamChatAudioSamplingSensitivityInterval;
  @Deprecated
  public final Attribute<String> teamVideoServerSharedSecret;
  @Deprecated
  public final Attribute<String> teamVideoServerHostname;
  public final Attribute<Container> teamVideoServerInstances;
  @Deprecated
  public final Attribute<Boolean> teamConversationsCacheEnabled;
  public final Attribute<Boolean> teamHideUserPresenceUpdates;
  public final Attribute<Boolean> teamHideMessageReads;
  public final Attribute<Long> coreLogLevel;
  public final Attribute<Long> coreNotificationLevel;
  public final Attribute<String> coreNotificationMailFrom;
  public final Attribute<String> coreNotificationMail;
  public final Attribute<Boolean> coreNotifyUpdates;
  public final Attribute<Boolean> coreOverrideNEMobile;
  public final Attribute<String> coreLicenseWarningRecipients;
  public final Attribute<Boolean> coreSendFullErrorReports;
  public final Attribute<String> reportDsn;
  public final Attribute<Long> coreMinHeapSize;
  public final Attribute<Boolean> coreClientMobilePasswordEnabled;
  public final Attribute<Boolean> coreClientMobileSharedFoldersEnabled;
  public final Attribute<Boolean> coreSendJalretiaErrorLog;
  public final Attribute<Boolean> firebaseNotifications;
  public final Attribute<Boolean> mobileUseInstantNotifications;
  public final Attribute<Long> mobileNotificationsLatency;
  public final Attribute<Long> mobileMaxPingHeartbeat;
  public final Attribute<Long> mobileWindowSizeLimit;
  public final Attribute<Long> mobileFilterDaysLimit;
  public final Attribute<Boolean> mobileModuleEnabledAtStartup;
  public final Attribute<Boolean> mobileTestingEnabled;
  public final Attribute<Boolean> mobileImapDeletedFilterEnabled;
  public final Attribute<String> mobileMaxGlobalVersion;
  public final Attribute<Boolean> mobileDeviceManagementEnabled;
  public final Attribute<String> mobileMaxSamsungVersion;
  public final Attribute<String> mobileMaxOutlookVersion;
  public final Attribute<String> mobileCalendarSync;
  public final Attribute<String> mobileTaskSync;
  public final Attribute<String> mobileContactSync;
  public final Attribute<String> mobileEmailSync;
  public final Attribute<String> mobileEmailedContactsSync;
  public final Attribute<Boolean> mobileAbqServiceEnabledAtStartup;
  public final Attribute<Container> mobileAbqMessageQuarantined;
  public final Attribute<Container> mobileAbqMessageBlocked;
  public final Attribute<Boolean> mobileAntiDosServiceEnabled;
  public final Attribute<Long> mobileAntiDosServiceMaxRequests;
  public final Attribute<Long> mobileAntiDosServiceTimeWindow;
  public final Attribute<Long> mobileAntiDosServiceJailDuration;
  public final Attribute<Boolean> scheduledMetadataArchivingEnabled;
  public final Attribute<Boolean> powerstoreModuleEnabledAtStartup;
  public final Attribute<Boolean> powerstoreMoveSchedulingEnabled;
  public final Attribute<Long> powerstoreMoveStartTime;
  public final Attribute<Long> powerstoreSpaceThreshold;
  public final Attribute<Boolean> powerstoreEnableHsmOnNe;
  public final Attribute<Boolean> deduplicateAfterScheduledMoveBlobs;
  public final Attribute<Container> samlProperties;
  public final Attribute<Container> ssoGroupsToCosMapping;
  public final Attribute<Container> ssoGroupsToDistListMapping;
  public final Attribute<Boolean> ssoProvisioningEnabled;
  public final Attribute<Boolean> ssoGroupsSyncEnabled;
  public final Attribute<Boolean> maintenanceMode;
  public final Attribute<String> voipAPI;
  public final Attribute<String> voipURI;
  public final Attribute<String> voipUser;
  public final Attribute<String> voipPassword;
  public final Attribute<String> voipExtension;
  public final Attribute<Long> metricsInterval;
  public final Attribute<Container> metricsGraphiteEndpoint;
  public final Attribute<String> metricsPercentiles;
  public final Attribute<Container> privateKeyAlgorithm;
  public final Attribute<Boolean> migrateMobilePasswords;
  public final Attribute<Long> auditLogRetentionDays;
  public final Attribute<String> loginPageBackgroundImage;
  public final Attribute<String> loginPageLogo;
  public final Attribute<Container> loginPageColorPalette;
  public final Attribute<String> loginPageFavicon;
  public final Attribute<String> loginPageSkinLogoAppBanner;
  public final Attribute<String> loginPageSkinLogoURL;
  public final Attribute<String> loginPageTitle;
  public final Attribute<Boolean> authJalretiaAuthenticationOnly;
  public final Attribute<Boolean> authDebugHandler;
  public final Attribute<Container> authWebUIPolicies;
  public final Attribute<Container> authWebAdminUIPolicies;
  public final Attribute<Container> authEASPolicies;
  public final Attribute<Container> authZmWebUIPolicies;
  public final Attribute<Container> authDavPolicies;
  public final Attribute<Container> authCliPolicies;
  public final Attribute<Container> authSmtpPolicies;
  public final Attribute<Container> authImapPolicies;
  public final Attribute<Container> authPop3Policies;
  public final Attribute<Container> authMobileAppPolicies;
  public final Attribute<Long> authRetryBeforeTokenInvalidation;
  public final Attribute<Long> authTrustedDeviceExpiration;
  public final Attribute<Long> authOtpDiscrepancy;
  public final Attribute<Long> authRetryBeforeOtpInvalidation;
  public final Attribute<Container> authSignatureCertificate;
  public final Attribute<Long> authLastPublicHostnameNotification;
  public final Attribute<Boolean> authCreateKeyAtStartup;
  public final Attribute<Boolean> authMissingPublicServiceHostnameNotificationEnabled;
  public final Attribute<Long> authWebEnforce2FA;
  public final Attribute<String> authDbCleanerCron;
  public final Attribute<Container> HABAdditionalAddressBook;
  public final Attribute<Long> addressBookServicePort;
  public final Attribute<String> coordinator;
  public final Attribute<String> brokers;
  public final Attribute<Container> brokerAuthentication;
  public final Attribute<Long> consumerReplicaThreads;
  public final Attribute<String> haAuthDataDumpCronString;
  public final Attribute<String> contentExtractionEndpoints;
  public final Attribute<Long> contentExtractionMaxFileSize;
  public final Attribute<Long> contentExtractionParsedTextMaxLength;
  public final Attribute<String> zxMobileTrackingScheduler;

  /**
   * Collaborators kept for the constructor and for getStoresHierarchy. None of these four is
   * declared as Attribute, so getList skips them.
   */
  private final PackageVendor         mPackageVendor;
  private final Provisioning          mProvisioning;
  private final StoreManager          mStoreManager;
  private final SamlPropertiesMetadataFactory samlPropertiesMetadataFactory;
  /**
   * Although it sits among the private collaborators, this is a public Attribute field and getList
   * includes it like the others. The last statements of the constructor write its retry defaults.
   */
  public final Attribute<Container> licenseISPRetryPolicy;

  /**
   * Injected constructor. Every final field must be assigned here, and the order matters wherever
   * a later step reads an earlier one: the collaborators come first because getStoresHierarchy,
   * several validators and some defaults use them.
   */
  @Inject
  public AttributeList(ConfigAccessor configAccessor,
                       PackageVendor packageVendor,
                       Provisioning provisioning,
                       StoreManager storeManager,
                       SamlPropertiesMetadataFactory samlPropertiesMetadataFactory
  )
  {
    // mPackageVendor must be set before the first getStoresHierarchy call below
    // (localStoreCachePath, stores, incomingPath), which would otherwise read a null field.
    // mStoreManager and mProvisioning likewise feed the drive store and SSO mapping validators.
    mPackageVendor = packageVendor;
    mProvisioning = provisioning;
    mStoreManager = storeManager;
    this.samlPropertiesMetadataFactory = samlPropertiesMetadataFactory;

    // One mutable empty set, used only as the default recipient list for
    // coreLicenseWarningRecipients.
    Set<String> emptyStringSet = new HashSet<>();
    // A single local factory builds most attributes. Its create overloads differ by whether a
    // validator, a description and a trailing boolean are passed, and createCollections builds
    // attributes whose default is a collection.
    AttributeFactory attributeFactory = new AttributeFactory();

    // Global-only endpoint attribute whose validator requires a Container holding a numeric port
    // and a protocol string, starting from an empty container.
    metricsGraphiteEndpoint = attributeFactory.create(new ContainerImpl(), Container.class, Collections.singleton(ConfigType.global), new Attribute.Validator<Container>() {
      // The validator either returns the container it received unchanged or throws; it does not
      // rewrite any key.
      @Override
      public Container validate(String fieldName, ObjectId objectId, @Nonnull Container newValue) throws InvalidValueForAttributeError
      {
        try
        {
          // Ports are accepted from 1 to 65535 inclusive, so 0 and 65536 fail and 2003 passes.
          long port = newValue.getLong("port");
          if( port < 1 || port > 65535)
            throw new InvalidValueForAttributeError(fieldName, newValue.toPrettyJsonString(), "invalid port (1-65535)");
          // The protocol test uses case-sensitive equals, so only the exact strings plaintext,
          // pickle and udp pass; "UDP" is rejected.
          String protocol = newValue.getString("protocol");
          if( !protocol.equals("plaintext") && !protocol.equals("pickle") && !protocol.equals("udp"))
            throw new InvalidValueForAttributeError(fieldName, newValue.toPrettyJsonString(), "invalid protocol (plaintext|pickle|udp)");
          return newValue;
        }
        catch( Exception ex )
        {
          // Any Exception raised while reading or checking the keys ends up here and is rethrown
          // as InvalidValueForAttributeError, with that exception's message as the reason and the
          // container rendered as pretty JSON.
          throw new InvalidValueForAttributeError(fieldName, newValue.toPrettyJsonString(), ex.getMessage());
        }
      }
    }, "metricsGraphiteEndpoint", true);
    // Interval attribute, global only, with default 10 and a range check in its own validator.
    metricsInterval = attributeFactory.create(10L, Long.class, Collections.singleton(ConfigType.global),new Attribute.Validator<Long>()
    {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue)
          throws InvalidValueForAttributeError
      {
        // Accepts 1 through 600. Trace: 0 and negatives fail the first test, 601 fails the second,
        // and 600 passes both.
        if(( newValue > 0 ) && ( newValue <= 600 ))  return newValue;
        throw new InvalidValueForAttributeError(fieldName, String.valueOf(newValue), "Value out of range (1-600)");
      }
    }, "metricsInterval", true);
    // Comma-separated list of numbers with default "0.95". The validator only checks that each
    // element parses as a double, so any double passes, for example "2.5".
    metricsPercentiles = attributeFactory.create("0.95", String.class, Collections.singleton(ConfigType.global), new Attribute.Validator<String>()
        {
          @Override
          public String validate(String pFieldName, ObjectId pObjectId, @Nonnull String pNewValue)
          throws InvalidValueForAttributeError
          {
            // Trimming the whole value removes only outer whitespace. Spaces after commas are left
            // to Double.parseDouble, which ignores leading and trailing whitespace itself, so
            // "0.5, 0.99" passes.
            pNewValue = pNewValue.trim();
            // String.split drops trailing empty strings. So "0.5,0.99," yields two elements and
            // passes, an empty value yields one empty element that fails to parse, and "0.5,,0.99"
            // fails on its empty middle element.
            String[] tNumbers = pNewValue.split(",");
            for (String aNumber : tNumbers) {
              try {
                // The parsed number is thrown away; parsing serves only as the check.
                double tNumber = Double.parseDouble(aNumber);
              } catch (NumberFormatException e) {
                // The message quotes the whole trimmed value, not just the element that failed to
                // parse.
                throw new InvalidValueForAttributeError(pFieldName, pNewValue, "Invalid value " + pNewValue );
              }
            }
            // Returns the trimmed string rather than the input as given, so "  0.9,0.99 " comes
            // back as "0.9,0.99".
            return pNewValue;
          }
        }, "metricsPercentiles", true);
    // Flags settable at account, cos or global level. The listed levels are also exactly what
    // listOfType matches against.
    debranded = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "debranded");
    historyEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "historyEnabled");
    videoChatEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "videoChatEnabled");
    // Parser and indexing switches settable per server or globally, all defaulting to true and
    // none validated.
    canStartIndexingService = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "canStartIndexingService");
    pdfParsingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "pdfParsingEnabled");
    odfParsingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "odfParsingEnabled");
    archivesParsingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "archivesParsingEnabled");
    microsoftParsingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "microsoftParsingEnabled");
    rtfParsingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "rtfParsingEnabled");
    // 10L * 1024 is 10240, and the next default, 10L * 1024 * 1024, is 10485760. The long literal
    // keeps each product in long arithmetic.
    indexerCachingThreshold = attributeFactory.create(10L * 1024, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "indexerCachingThreshold");
    indexerCacheMaxSize = attributeFactory.create(10L * 1024 * 1024, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "indexerCacheMaxSize");
    // Neither latency threshold has a validator, so the defaults 300000 and 60000 are not compared
    // with each other when a value is set.
    backupLatencyHighThreshold = attributeFactory.create(300000L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "backupLatencyHighThreshold");
    backupLatencyLowThreshold = attributeFactory.create(60000L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "backupLatencyLowThreshold");
    downloadUpdates = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "downloadUpdates");
    // Only the delegated level is listed. These two are the only attributes that
    // listOfType(ConfigType.delegated) returns.
    canViewMail = attributeFactory.create(false, Boolean.class, Collections.singletonList(ConfigType.delegated), "canViewMail");
    canEditFeatures = attributeFactory.create(false, Boolean.class, Collections.singletonList(ConfigType.delegated), "canEditFeatures");
    // Both domainAdminMaxMailQuota and domainMaxAccounts default to -1 with no validator;
    // mailDomainQuota below starts at 0.
    domainAdminMaxMailQuota = attributeFactory.create(-1L, Long.class, Collections.singletonList(ConfigType.account), "domainAdminMaxMailQuota");
    domainMaxAccounts = attributeFactory.create(-1L, Long.class, Collections.singletonList(ConfigType.domain), "domainMaxAccounts");
    mailDomainQuota = attributeFactory.create(0L, Long.class, Collections.singletonList(ConfigType.domain), "mailDomainQuota");
    // Built with the Attribute constructor instead of the factory. It passes a
    // DomainCOSMaxAccounts wrapped around an empty container as default, the DefaultValidator, an
    // empty description and false as the final argument.
    domainCOSMaxAccounts = new Attribute<DomainCOSMaxAccounts>(new DomainCOSMaxAccounts( new ContainerImpl() ), DomainCOSMaxAccounts.class, Collections.singletonList(ConfigType.domain), new AttributeValidators.DefaultValidator(), "domainCOSMaxAccounts", "", false);
    adminVersion = attributeFactory.create(0L, Long.class, Collections.singletonList(ConfigType.global), "adminVersion");
    // The hierarchy comes from getStoresHierarchy: a single system level when the vendor reports
    // ZimbraX, otherwise a single server level. The same choice applies to stores and
    // incomingPath.
    localStoreCachePath = attributeFactory.create("/opt/zimbra/cache", String.class, getStoresHierarchy(), "localStoreCachePath");
    // 1024L * 1024 * 1024 is 1073741824.
    localStoreCacheSize = attributeFactory.create(1024L * 1024 * 1024, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "localStoreCacheSize");
    // Created directly, like domainCOSMaxAccounts: an empty set as default, S3StoreDescriptor as
    // element type, server level only.
    s3Stores = new Attribute<>(Collections.emptySet(), S3StoreDescriptor.class, Collections.singletonList(
        ConfigType.server), new AttributeValidators.DefaultValidator(), "s3Stores", "", false);
    // Same shape as s3Stores, but settable only globally.
    s3BucketConfigurations = new Attribute<>(Collections.emptySet(), S3BucketConfiguration.class, Collections.singletonList(
        ConfigType.global), new AttributeValidators.DefaultValidator(), "s3BucketConfigurations", "", false);
    // createCollections gives a collection default, here an empty set of Container. The hierarchy
    // again follows getStoresHierarchy.
    stores = attributeFactory.createCollections(
        Collections.emptySet(), Container.class, getStoresHierarchy(), "stores");
    // Global-only collection attribute, passing an empty description and true as trailing
    // arguments.
    storeConfigurations = attributeFactory.createCollections(
        Collections.emptySet(), Container.class, Collections.singletonList(ConfigType.global), "storeConfigurations", "", true);
    // Both config ports use a validator bounded by 5000 and 65535, and the defaults 8736 and 8730
    // lie inside it. configPortRange below has no validator.
    configPort = attributeFactory.create(8736L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(5000L, 65535L, "Assignable range is 5000 - 65535"), "configPort");
    configFdPort = attributeFactory.create(8730L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(5000L, 65535L, "Assignable range is 5000 - 65535"), "configFdPort");
    configPortRange = attributeFactory.create(5L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "configPortRange");
    // Overload that also takes a description and a trailing boolean; other attributes here pass
    // true or false in the same position.
    configJGroupAdditionalLog = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "configJGroupAdditionalLog", "Enables additional logs on JGroup message handling useful for debugging", true);
    allowDlMemberAddAsFriend = attributeFactory.create(false, Boolean.class, Collections.singletonList(ConfigType.distributionList), "allowDlMemberAddAsFriend");
    ldapDumpEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ldapDumpEnabled");
    teamChatEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamChatEnabled");
    // Deprecated but still created, server level only, default 0.
    teamChatEnabledUsersCount = attributeFactory.create(0L, Long.class, Collections.singletonList(ConfigType.server), "teamChatEnabledUsersCount");
    chatNGDBVersion = attributeFactory.create(0L, Long.class, Collections.singletonList(ConfigType.server), "chatNGDBVersion");
    // Collection attribute with an empty set default and no validator.
    teamChatIceServerList = attributeFactory.createCollections(Collections.emptySet(), Container.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamChatIceServerList");
    // Must be greater than 0 through GreaterThenValidator(0), with default 5. Its levels are
    // account, domain and global, unlike the account, cos and global levels used by the
    // neighbouring chat flags.
    teamChatGroupLimit = attributeFactory.create(5L, Long.class, Arrays.asList(ConfigType.account, ConfigType.domain, ConfigType.global), new AttributeValidators.GreaterThenValidator(0), "teamChatGroupLimit", "Defines the maximum number of users that can be in a group");
    roomStoreEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "roomStoreEnabled");
    // Placed among the chat flags, but it is an ordinary account, cos or global flag defaulting to
    // true.
    firebaseNotifications = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "firebaseNotifications");
    teamChatCreateConversationEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamChatCreateConversationEnabled");
    teamChatCreateGroupEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamChatCreateGroupEnabled");
    teamChatCreateSpaceEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamChatCreateSpaceEnabled");
    teamChatCreateInstantMeetingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamChatCreateInstantMeetingEnabled");
    teamChatShareFileEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamChatShareFileEnabled");
    // Of the five codec flags only teamChatVideoCodecVP8 defaults to true. The others start false,
    // and all five are server or global settings.
    teamChatVideoCodecAV1 = attributeFactory.create(Boolean.FALSE, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamChatVideoCodecAV1", "Enables the AV1 video codec for the chat video server");
    teamChatVideoCodecH264 = attributeFactory.create(Boolean.FALSE, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamChatVideoCodecH264", "Enables the H264 video codec for the chat video server");
    teamChatVideoCodecH265 = attributeFactory.create(Boolean.FALSE, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamChatVideoCodecH265", "Enables the H265 video codec for the chat video server");
    teamChatVideoCodecVP8 = attributeFactory.create(Boolean.TRUE, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamChatVideoCodecVP8", "Enables the VP8 video codec for the chat video server (this is the default video codec)");
    teamChatVideoCodecVP9 = attributeFactory.create(Boolean.FALSE, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamChatVideoCodecVP9", "Enables the VP9 video codec for the chat video server");
    // Validated only from below: 99 is rejected, while 100 and anything larger pass. Default 200.
    teamChatWebcamBitrateCap = attributeFactory.create(200L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue < 100 )
          throw new InvalidValueForAttributeError(fieldName, newValue.toString(), "Value must be at least 100 Kbps");
        return newValue;
      }
    }, "teamChatWebcamBitrateCap", "Defines the webcam bitrate in Kbps for the chat video server");
    // Same lower bound of 100 as the webcam cap, with its own identical validator instance.
    teamChatScreenBitrateCap = attributeFactory.create(200L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue < 100 )
          throw new InvalidValueForAttributeError(fieldName, newValue.toString(), "Value must be at least 100 Kbps");
        return newValue;
      }
    }, "teamChatScreenBitrateCap", "Defines the screen bitrate in Kbps for the chat video server");
    // Default 16000. A value passes only if it equals the getValue() of some
    // VideoServerAudioSamplingRate constant.
    teamChatAudioSamplingRate = attributeFactory.create(16000L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        // EnumSet.allOf enumerates every constant, so adding a constant to that enum widens the
        // accepted set without any change here.
        boolean isValueCorrect = EnumSet
          .allOf(VideoServerAudioSamplingRate.class).stream()
          .anyMatch(bandwidth -> bandwidth.getValue().equals(newValue));
        if (!isValueCorrect) {
          // The error text names five constants explicitly. A constant added to the enum would be
          // accepted but not listed in this message.
          throw new InvalidValueForAttributeError(fieldName, newValue.toString(), "Value must be one of the following: " +
            VideoServerAudioSamplingRate.OPUS_BANDWIDTH_NARROWBAND.getValue() + ", "
            + VideoServerAudioSamplingRate.OPUS_BANDWIDTH_MEDIUMBAND.getValue() + ", "
            + VideoServerAudioSamplingRate.OPUS_BANDWIDTH_WIDEBAND.getValue() + ", "
            + VideoServerAudioSamplingRate.OPUS_BANDWIDTH_SUPERWIDEBAND.getValue() + " or "
            + VideoServerAudioSamplingRate.OPUS_BANDWIDTH_FULLBAND.getValue());
        }
        return newValue;
      }
    }, "teamChatAudioSamplingRate", "Defines the audio sampling rate in kHz for the chat video server.\nAllowed values are: 8000  |  12000  |  16000  |  24000  |  48000");
    // Inclusive range 0 to 100 with default 55: -1 and 101 fail, 0 and 100 pass.
    teamChatAudioLevelSensitivity = attributeFactory.create(55L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue < 0 || newValue > 100 ){
          throw new InvalidValueForAttributeError(fieldName, newValue.toString(), "Value must be between 0 and 100");
        }
        return newValue;
      }
    }, "teamChatAudioLevelSensitivity", "Defines the audio level sensitivity for the chat video server. Value must be between 0 and 100");
    // Validator written as a lambda; it rejects only negatives, so 0 is accepted. Per the
    // description each packet is about 20 ms, so the default of 10 covers roughly 200 ms of audio.
    teamChatAudioSamplingSensitivityInterval = attributeFactory.create(10L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), (fieldName, objectId, newValue) -> {
      if( newValue < 0 ) {
        throw new InvalidValueForAttributeError(fieldName, newValue.toString(), "Value must be at least 0");
      }
      return newValue;
    }, "teamChatAudioSamplingSensitivityInterval", "Defines how many packets to collect to compute the audio sensitivity level (1 packet is sent roughly every 20 millisecond). This allows the video server to assert when a user is talking. A value too high may break that functionality.");
    // Global collection of Container entries, each describing one server instance. An empty set
    // passes, since the loop then has nothing to check.
    teamVideoServerInstances = attributeFactory.createCollections(Collections.emptySet(), Container.class, Collections.singletonList(
      ConfigType.global), (fieldName, objectId, newValue) -> {
        // Checks run per container in iteration order and stop at the first failure, whose message
        // carries only that container's JSON.
        for( Container container : newValue ) {
          // The presence check comes before the range check, so a missing port is reported as
          // missing instead of failing inside getInt.
          if(!container.has("port")) {
            throw new InvalidValueForAttributeError(fieldName, container.toJsonString(), "No port value found");
          }
          // Accepts 1 through 65535, so 0 and 70000 fail. host and secret below are checked only
          // for presence, not content.
          if( container.getInt("port") <= 0 || container.getInt("port") > 65535 ) {
            throw new InvalidValueForAttributeError(fieldName, container.toJsonString(), "Invalid port range (must be > 0 and <= 65535)");
          }
          if(!container.has("host")) {
            throw new InvalidValueForAttributeError(fieldName, container.toJsonString(), "No host value found");
          }
          if(!container.has("secret")) {
            throw new InvalidValueForAttributeError(fieldName, container.toJsonString(), "No secret value found");
          }
        }
        // Returns the same collection it received.
        return newValue;
      }, "teamVideoServerInstances", "Defines video server instances configuration", true);
    // String limited to three exact, case-sensitive values, global, extended or local, with local
    // as default.
    teamCrossDomainSearchMode = attributeFactory.create("local", String.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), new Attribute.Validator<String>() {
      @Override
      public String validate(String fieldName, ObjectId objectId, @Nonnull String newValue) throws InvalidValueForAttributeError
      {
        if( !"global".equals(newValue) && !"extended".equals(newValue) && !"local".equals(newValue) ) {
          // Reports the error under this attribute's own name() instead of the fieldName argument.
          // This reads the field from inside the validator, so it relies on the constructor having
          // already assigned teamCrossDomainSearchMode by the time validate runs; several
          // validators below use the same pattern.
          throw new InvalidValueForAttributeError(teamCrossDomainSearchMode.name(), newValue, "Should be either global, extended or local");
        }
        return newValue;
      }
    }, "teamCrossDomainSearchMode");
    // Minutes, per the description. Negative values fail, 0 is accepted, and the default is 10.
    teamEditMessageTimeLimit = attributeFactory.create(10L, Long.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue < 0  ){
          throw new InvalidValueForAttributeError(teamEditMessageTimeLimit.name(), newValue.toString(), "Value must be >= 0");
        }
        return newValue;
      }
    }, "teamEditMessageTimeLimit", "Defines for how much a message can be edited after being sent, in minutes");
    // Deprecated conversations-cache flag, still created so lookups find it.
    teamConversationsCacheEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamConversationsCacheEnabled", "Enables or disables conversations caching", true);
    // Default path whose hierarchy follows getStoresHierarchy, like localStoreCachePath.
    incomingPath = attributeFactory.create("/opt/zimbra/incoming", String.class, getStoresHierarchy(), "incomingPath");
    // Default "Permissive", checked by AbQModeValidator, settable at account, cos or global level.
    abqMode = attributeFactory.create("Permissive", String.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), new AttributeValidators.AbQModeValidator(), "abqMode");
    // Global only, default 0, no validator.
    abqNotificationsInterval = attributeFactory.create(0L, Long.class, Collections.singletonList(ConfigType.global), "abqNotificationsInterval");
    isDriveEnabledOnStartup = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "isDriveEnabledOnStartup");
    // Both store names default to empty and are checked by a VolumeNameOrIdValidator built around
    // the injected StoreManager, which is why mStoreManager is assigned at the top of the
    // constructor.
    driveStore = attributeFactory.create("", String.class, Collections.singletonList(ConfigType.server), new AttributeValidators.VolumeNameOrIdValidator(mStoreManager), "driveStore");
    driveSecondaryStore = attributeFactory.create("", String.class, Collections.singletonList(ConfigType.server), new AttributeValidators.VolumeNameOrIdValidator(mStoreManager), "driveSecondaryStore");
    driveMaxFileSize = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "driveMaxFileSize");
    // -1 is the default and stands for the computed size described in the text; any other value
    // must be at least 2.
    driveMaxBufferQueueSize = attributeFactory.create(-1L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        // Trace: -1 passes through the second test, 2 passes the first, while 1, 0 and -2 are all
        // rejected.
        if( newValue < 2 && newValue != -1 ) {
          throw new InvalidValueForAttributeError(driveMaxBufferQueueSize.name(), newValue.toString(), "Value should be >= 2 or -1 (for default value)");
        }
        return newValue;
      }
    }, "driveMaxBufferQueueSize", "Defines maximum incoming request buffer size for " + ModuleName.DRIVE.getCommercialName() + ".\nBe careful in setting this since it can cripple drive performances. -1 sets it to \nthe default value (which is available processors * 3 or 90 at max or min size + 5 at minimum)");
    // GreaterOrEqualThenValidator(1) with default 10. It is validated on its own, without
    // reference to driveMaxBufferQueueSize.
    driveMinBufferQueueSize = attributeFactory.create(10L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(1), "driveMinBufferQueueSize", "Defines minimum incoming request buffer size for " + ModuleName.DRIVE.getCommercialName() + ".\nBe careful in setting this since it can cripple drive performances");
    driveSharePublicLinkEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "driveSharePublicLinkEnabled");
    // Inclusive range 0 to 365 days: 365 passes, 366 and -1 fail. Default 0.
    driveMaxVersionRetentionDays = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue < 0 || newValue > 365  ){
          throw new InvalidValueForAttributeError(driveMaxVersionRetentionDays.name(), newValue.toString(), "Value must be between 0 and 365 (both included)");
        }
        return newValue;
      }
    }, "driveMaxVersionRetentionDays");
    // Rejects only negatives; default 0.
    driveMaxVersionNumber = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue < 0 ){
          throw new InvalidValueForAttributeError(driveMaxVersionNumber.name(), newValue.toString(), "Value must be >= 0");
        }
        return newValue;
      }
    }, "driveMaxVersionNumber");
    // Global only and strictly positive, so 0 fails and 1 passes. The default is 3 minutes per the
    // description.
    driveThreadPoolMaxConsecutiveMinutesFull = attributeFactory.create(3L, Long.class, Collections.singletonList(ConfigType.global),(fieldName, objectId, newValue) -> {
      if( newValue <= 0 ) {
        throw new InvalidValueForAttributeError(fieldName, newValue.toString(), "Value must be > 0");
      }
      return newValue;
    }, "driveThreadPoolMaxConsecutiveMinutesFull", "Configure for how many consecutive minutes the thread pool can be full." +
        "After this time the service empties the pool, restarts the database and recreates the thread pool." +
        "Default value is 3 minutes");
    chatEmailHistoryEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "chatEmailHistoryEnabled");
    // Server or global flags for unrelated modules, none validated; emailAppEnabled,
    // driveAllowOnUnsupportedZimbraVersion and both backup flags default to false.
    emailAppEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "emailAppEnabled");
    driveAllowOnUnsupportedZimbraVersion = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "driveAllowOnUnsupportedZimbraVersion");
    backupBloblessMode = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "backupBloblessMode");
    backupChatEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "backupChatEnabled");
    // From here many attributes get a name string different from the field, such as
    // "ZxAdmin_ModuleEnabledAtStartup" for adminModuleEnabledAtStartup. valueOf matches on name(),
    // not on the Java field name.
    adminModuleEnabledAtStartup = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxAdmin_ModuleEnabledAtStartup", "Defines whether the " + ModuleName.ADMIN.getCommercialName() + " module is automatically started together with Zimbra's mailboxd service. Setting this to \"false\" will make all module's features unavailable at the next service start/restart.");
    adminLogEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxAdmin_AdminLogEnabled", "Defines whether "+ ModuleName.ADMIN.getCommercialName()  +"'s own logging system is enabled or disabled. Setting this value to \"false\" will affect both the \"Browse Logs\" and \"Monthly Report\" features of the module.");
    // The log path is checked by PathIsReadableWritableAndAccessibleValidator; the default ends
    // with a slash.
    adminLogPath = attributeFactory.create("/opt/zimbra/conf/jalretia/zxadmin/", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.PathIsReadableWritableAndAccessibleValidator(), "ZxAdmin_AdminLogPath", "Defines where " + ModuleName.ADMIN.getCommercialName() + " will save all logs needed by the Log Browser and Monthly Report features\n");
    // Both log-browser limits must be greater than 0, with defaults 1000 and 50000.
    adminMaxAdminLogLines = attributeFactory.create(1000L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterThenValidator(0), "ZxAdmin_MaxAdminLogLines", "Defines the maximum number of entries displayed in the Log Browser. Should a search return more entries than the number set by this property, the full result can be delivered via email.");
    adminMaxReadableLogsFromFile =  attributeFactory.create(50000L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterThenValidator(0), "ZxAdmin_MaxReadableLogsFromFile", "Define the maximum number of lines read from each logfile by the Log Browser.");
    adminViewMailEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxAdmin_ViewMailEnabled", "Enables or disables the \"View Mail\" feature for both Global and Delegated admins.");
    adminSendReportsToDelegated = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxAdmin_SendReportsToDelegated", "Enables or disables the \"Send report\" feature for Delegated admins.");
    backupSaveIndex = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "backupSaveIndex", "Defines whether a backup of indexes will be performed or not.");
    // The default path is chosen once, at construction: the home path plus "backup/" on network
    // edition, the home path plus "backup/jalretia/" otherwise.
    backupDestPath = attributeFactory.create((packageVendor.isNetworkEdition())
            ? ZEConfig.getHomePath() + "backup/"
            : ZEConfig.getHomePath() + "backup/jalretia/" , String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.BackupDestinationPathValidator(), "ZxBackup_DestPath", "The path in which all Backup data will be stored.\nContains backup information including metadata, server config and customizations as well as import mapfiles and a server lockfile.\nThe path must exist and it must be both readable and writable by the 'zimbra' user.");
    // Deprecated server-level store descriptor with an empty container default.
    backupBlobsStore = attributeFactory.create(new ContainerImpl(), Container.class, Collections.singletonList(ConfigType.server), "backupBlobsStore", "The store descriptor to access the storage.\nIf this has no value, blobs will be stored in 'items' directory inside ZxBackup_DestPath. It contains all blobs.");
    // Server-level store descriptor. The description uses ${backupArchivingStore} as a placeholder
    // for this attribute's value.
    backupArchivingStore = attributeFactory.create(new ContainerImpl(), Container.class, Collections.singletonList(ConfigType.server), "backupArchivingStore", "Backup root for split backup." +
            " Blobs will be stored to ${backupArchivingStore}/items and metadata archives into ${backupArchivingStore}/accounts");
    // At least 1 with a custom message; default 5.
    backupMaxMetadataArchivesNumber = attributeFactory.create(5L, Long.class, Collections.singletonList(ConfigType.server),
            new AttributeValidators.GreaterOrEqualThenValidator(1, "At least one metadata archive must be saved per account"), "backupMaxMetadataArchivesNumber", "Number of metadata archives that must be kept for any account using split backup");
    // Also at least 1 with its own message; default 5.
    backupMetadataArchivingThreadsNumber = attributeFactory.create(5L, Long.class, Collections.singletonList(ConfigType.server),
            new AttributeValidators.GreaterOrEqualThenValidator(1, "At least one thread is required for metadata archiving upload"), "backupMetadataArchivingThreadsNumber", "Number of metadata archives that must be kept for any account using split backup");
    // Hour bounds 0 and 23 passed to ValueInRangeValidator; default 4.
    backupSmartScanStartTime = attributeFactory.create(4L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(0, 23, "Invalid hour (0-23 values allowed for midnight-11pm)"), "ZxBackup_SmartScanStartTime", "Hour of the day on which the daily SmartScan and the weekly FullScan are started, in 24h format.");
    backupDoSmartScanOnStartup = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxBackup_DoSmartScanOnStartup", "Defines whether a FullScan is automatically started each time the 'mailboxd' service is started.");
    backupRealTimeScanner = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxBackup_RealTimeScanner", "Defines if the RealTime Scanner, Backup's main backup engine, is enabled or disabled. Disabling the RealTime scanner will turn off ZxBackup's real time backup features.");
    // The three retention attributes each accept 0 or more and each default to 30.
    backupItemsRetentionDays = attributeFactory.create(30L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0), "ZxBackup_DataRetentionDays", "Number of days for which items and accounts are stored in the backup after being deleted. Once the Retention Time is expired, the item will be purged from the backup by the next FullScan operation.\n");
    backupAccountsRetentionDays = attributeFactory.create(30L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0), "backupAccountsRetentionDays", "Number of days for which items and accounts are stored in the backup after being deleted. Once the Retention Time is expired, the account will be purged from the backup by the next FullScan operation.\n");
    backupChatRetentionDays = attributeFactory.create(30L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0), "backupChatRetentionDays", "Number of days for which a dump of the chat is stored inside backup. Once the Retention Time is expired, the dump will be purged from the backup by the next FullScan operation.\n");
    backupSmartScanSchedulingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxBackup_SmartScanSchedulingEnabled", "Defines whether *Scan scheduling is enabled or disabled. When scheduling is enabled, a SmartScan is executed daily, while once a week a FullScan is executed. Scheduled operations are started at the time defined by the \"ZxBackup_SmartScanStartTime\" property.");
    // Both free-space thresholds accept 0 or more, with defaults 2048 and 512.
    backupSpaceThreshold = attributeFactory.create(2048L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0), "ZxBackup_SpaceThreshold", "Minimum free space for the storage containing Backup Path. When the free space on the appropriate device is lower than this threshold, Backup will stop writing on the device. A notification will be sent and backup operations will be queued until there is enough free space on the device.");
    backupLocalMetadataThreshold = attributeFactory.create(512L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0), "backupLocalMetadataThreshold", "Minimum free space for the storage containing Backup Metadata local cache. When the free space on the appropriate device is lower than this threshold, Backup will stop writing on the device. A notification will be sent and backup operations will be queued until there is enough free space on the device.");
    // Day bounds 1 and 7, which the message maps to monday through sunday, so under that mapping
    // the default 6 is saturday.
    backupPurgeWeekDay = attributeFactory.create(6L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(1, 7, "Invalid day of the week (1-7 values allowed for monday sunday)"), "ZxBackup_PurgeWeekDay", "Day of the week in which a FullScan is executed instead of the scheduled SmartScan.");
    backupModuleEnabledAtStartup = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxBackup_ModuleEnabledAtStartup", "Defines whether the Backup module is enabled or disabled. When disabled, all backup features will be inactive.");
    backupBackupCustomizations = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxBackup_BackupCustomizations", "Defines whether backup of customizations files is enabled.");
    backupPurgeCustomizations = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxBackup_PurgeCustomizations", "Defines whether customizations backup older than retention will be deleted.");
    // GreaterOrEqualThenValidator(20) with default 20, so the default sits exactly on the lower
    // bound and 19 would be rejected.
    backupMaxMetadataSize = attributeFactory.create(20L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(20, "A positive integer greater than 20(MB) is required"), "ZxBackup_MaxMetadataSize", "Defines maximum size for a single backup metadata file.");
    backupMaxWaitingTime = attributeFactory.create(3000L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0, "A positive integer is required"), "ZxBackup_MaxWaitingTime", "Define the maximum interval of time to wait before to run the backup of a certain item.");
    // At least 5, default 50.
    backupMaxOperationPerAccount = attributeFactory.create(50L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(5), "ZxBackup_MaxOperationPerAccount", "Defines maximum number of backup operations that can be run contiguously on items of the same account." +
      "Once ZxBackup_MaxOperationPerAccount operation are run, if operations on items of a different account are present" +
      "these are run.");
    backupMoveBlobsForRetention = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "backupMoveBlobsForRetention", "Define whether to move the BLOB to the Current Secondary volume upon item deletion " +
      "when the backup is in Blobless Mode to ensure compliance with the backup’s Data Retention Policy. ");
    // Default decided once at construction: true only when ZimbraVersion.current.isAtLeast(8).
    chatModuleEnabledAtStartup = attributeFactory.create((ZimbraVersion.current.isAtLeast(8)), Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxChat_ModuleEnabledAtStartup", "Defines whether the " + ModuleName.TEAM.getCommercialName() + " module is automatically started together with Zimbra's mailboxd service. Setting this to \"false\" will make all module's features unavailable at the next service start/restart.");
    chatLogEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxChat_LogEnabled", "Enables or disable the dedicated logging of "  + ModuleName.TEAM.getCommercialName() + " messages and information. The logfile is located at /opt/zimbra/log/chat.log.");
    // Checked by MessageSaveUndeliveredIntervalValidator; default 180, with true as the trailing
    // argument.
    chatIntervalSaveUndelivered = attributeFactory.create(180L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.MessageSaveUndeliveredIntervalValidator(), "ZxChat_IntervalSaveUndelivered", "Defines the interval after which an undelivered message is saved in the recipient's mailbox.", true);
    // Must be greater than 0; default 450.
    chatMaxDLBuddies = attributeFactory.create(450L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterThenValidator(0), "ZxChat_MaxDLBuddies", "Defines the maximum number of users that can be added to each other's Buddy List through a Distribution List.");
    chatUseLegacySSLPort = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxChat_UseLegacySSLPort", "Defines whether the legacy SSL port (5223) is used for XMPP connections.");
    chatAllowUnencryptedPassword = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxChat_AllowUnencryptedPassword", "Defines whether the XMPP authentication with an unencrypted password is allowed or not.");
    chatSilentErrorReporting = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxChat_SilentErrorReporting", "Automatically report ZxChat errors.");
    // Checked by SeverityLevelValidator, the same kind of validator as coreLogLevel; both default
    // to 1.
    coreNotificationLevel = attributeFactory.create(1L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.SeverityLevelValidator(), "ZxCore_NTLevel", "Defines the verbosity level of all " + packageVendor.getCommercialName() +" notifications.");
    // Single-element set holding configAccessor.getDefaultMailDestination(), used as the default
    // recipients for coreNotificationMail.
    Set<String> defaultEmails = new HashSet<>(Collections.singletonList(configAccessor.getDefaultMailDestination()));
    // Collection of addresses, validated as a list by EmailListAttributeValidator.
    coreNotificationMail = attributeFactory.createCollections(defaultEmails, String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.EmailListAttributeValidator(), "ZxCore_NTMail", "Defines a list of email recipients for module-related notifications.");
    coreLogLevel = attributeFactory.create(1L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.SeverityLevelValidator(), "ZxCore_LogLevel", "Defines the verbosity level of all " + packageVendor.getCommercialName() + " logs.");
    coreNotifyUpdates = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxCore_NotifyUpdates", "Defines whether software updates are notified in the \"Notifications\" tab of the " + packageVendor.getCommercialName() + " Administration Zimlet and via email.");
    // The sender default is the same getDefaultMailDestination() value used for the recipients
    // above, validated as a single address.
    coreNotificationMailFrom = attributeFactory.create(configAccessor.getDefaultMailDestination(), String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.EmailAttributeValidator(), "ZxCore_NTMailFrom", "Defines the sender address for all email notifications.");
    coreOverrideNEMobile = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxCore_OverrideNEMobile", "Defines whether to override Zimbra Mobile in favor of " + ModuleName.MOBILE.getCommercialName() + " on Zimbra Network Edition.");
    // Starts from emptyStringSet, so there are no license warning recipients by default.
    coreLicenseWarningRecipients = attributeFactory.createCollections(emptyStringSet, String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.EmailListAttributeValidator(), "ZxCore_LicenseWarningRecipients", "Defines a list of email recipients for license-related notifications.");
    coreSendFullErrorReports = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxCore_SendFullErrorReports", "Defines whether to send full error reports to " + packageVendor.getCommercialName() + " for software improvement means.");
    reportDsn = attributeFactory.create( "", String.class, Arrays.asList(ConfigType.server, ConfigType.global), "reportDsn", "Define a custom DSN (Client Key) to send the reports to.");
    // Percentage bounds 0 and 100; default 20.
    coreMinHeapSize = attributeFactory.create(20L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(0,100,"Allowed values 0-100" ), "ZxCore_MinHeapSize", "Defines the minimum value of the \"mailboxd_java_heapsize\" value in relation to the total system memory. Should the \"mailboxd_java_heapsize\" be lower than the percentage defined in this property, a \"WARNING\"-level notification will be issued at each mailboxd start.");
    coreClientMobileSharedFoldersEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxCore_Client_MobileSharedFoldersEnabled", "Defines whether to allow users to manage shared folder sync.");
    coreClientMobilePasswordEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxCore_Client_MobilePasswordEnabled", "Defines whether to allow users to manage their mobile password.");
    // Server or global flag defaulting to false, with true as the trailing argument.
    coreSendJalretiaErrorLog = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxCore_SendJalretiaErrorLog", "Defines whether to send error log to developers for debug purposes.", true);
    mobileUseInstantNotifications = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxMobile_UseInstantNotifications", "Enable \"Push\" notifications for new items. Devices can be configured to use a timed check instead of Push notifications regardless of this setting, while if this property is set to \"false\" no device will be able to use push notifications.");
    // Seconds, per the message; 0 or more accepted, default 5.
    mobileNotificationsLatency = attributeFactory.create(5L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0, "A positive integer is required (the value is expressed in seconds)"), "ZxMobile_NotificationsLatency", "Delay between the creation of an item on the server and the related Push notification. This is an advanced setting, and maximum caution is advised. Setting a value higher than \"40\" is highly discouraged and might affect system performances.");
    // 0 or more accepted, default 0.
    mobileMaxPingHeartbeat = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0, "A positive integer is required (the value is expressed in seconds)"), "ZxMobile_MaxPingHeartbeat", "Maximum duration of a push connection, expressed in seconds. After the set amount of time has passed, the connection is closed and a new ping connection is opened. Setting this value to a value lower than 1200 is not recommended as it can lead to quick battery drain on mobile devices. \"0\" means \"chosen by the client\".");
    // Bounds 0 and 128 for the validator; default 64.
    mobileWindowSizeLimit = attributeFactory.create(64L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(0, 128), "ZxMobile_WindowSizeLimit", "The maximum number of items synchronized for each SyncOp. Should the number of items to synchronize be higher than this value, more consecutive SyncOps will be done until no more items are left. To avoid synchronization issues and improve performances, the hardlimit for this value is set to \"64\", meaning that any value higher than 64 will be treated as 64. \"0\" means \"chosen by the client or use the cap value 128\".");
    mobileFilterDaysLimit = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterOrEqualThenValidator(0), "ZxMobile_FilterDaysLimit", "Maximum number of days to synchronize that a device can ask for. Should a device ask for more days than the value of this property, the number of days defined by this property will be sent. \"0\" means \"unlimited\".");
    mobileModuleEnabledAtStartup = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxMobile_ModuleEnabledAtStartup", "Defines whether the "+ ModuleName.MOBILE.getCommercialName() + " module is enabled or disabled.When disabled, all mobile features will be inactive.");
    // Defaults to false and passes true as trailing argument, as coreSendJalretiaErrorLog does.
    mobileTestingEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxMobile_TestingEnabled", "Enables testing mode for "+ ModuleName.MOBILE.getCommercialName() + ": XSD validation. Developers use only.", true);
    mobileImapDeletedFilterEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxMobile_ImapDeletedFilterEnabled", "Hides emails flagged as \"deleted\" via imap to the mobile client, mimicking the behaviour of the Zimbra Web Client. This is a resource-intensive feature, enabling this property might cause a performance decrease.");
    // The protocol version ceilings mobileMaxGlobalVersion, mobileMaxSamsungVersion and
    // mobileMaxOutlookVersion are strings checked by EasVersionValidator, with defaults "16.1",
    // "2.5" and "14.0".
    mobileMaxGlobalVersion = attributeFactory.create("16.1", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.EasVersionValidator(), "ZxMobile_MaxGlobalVersion", "Limit the version of Exchange ActiveSync protocol for all devices.");
    mobileDeviceManagementEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxMobile_DeviceManagementEnabled", "Enable Mobile Device Management - also known as Mobile Provisioning. This setting affects all devices using version 12.x and 16.x of the Exchange ActiveSync protocol.");
    mobileMaxSamsungVersion = attributeFactory.create("2.5", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.EasVersionValidator(), "ZxMobile_MaxSamsungVersion", "Limit the version of Exchange ActiveSync protocol for Samsung devices.");
    mobileMaxOutlookVersion = attributeFactory.create("14.0", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.EasVersionValidator(), "ZxMobile_MaxOutlookVersion", "Limit the version of Exchange ActiveSync protocol for Outlook.");
    // Global flag named "abq_enabled_at_startup". The two message containers below are set per
    // domain or globally and start empty.
    mobileAbqServiceEnabledAtStartup = attributeFactory.create(true, Boolean.class, Collections.singletonList(ConfigType.global), "abq_enabled_at_startup", "Defines whether the mobile ABQ module is enabled or disabled. When disabled, all ABQ features will be inactive.");
    mobileAbqMessageQuarantined = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "abq_messages_quarantined", "ABQ messages for quarantined devices with different locale.");
    mobileAbqMessageBlocked = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "abq_messages_blocked", "ABQ messages for blocked devices with different locale.");
    // The sync attributes share FeaturesSyncValidator; all default to "enabled" except
    // mobileEmailedContactsSync.
    mobileCalendarSync = attributeFactory.create("enabled", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.FeaturesSyncValidator(), "mobileCalendarFeatureSync", "Force enable/disable sync for calendars folder");
    mobileTaskSync = attributeFactory.create("enabled", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.FeaturesSyncValidator(), "mobileTaskFeatureSync", "Force enable/disable sync for tasks folder");
    mobileContactSync = attributeFactory.create("enabled", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.FeaturesSyncValidator(), "mobileContactFeatureSync", "Force enable/disable sync for contacts folder");
    // Only account and cos levels, with no global level, and default "disabled".
    mobileEmailedContactsSync = attributeFactory.create("disabled", String.class, Arrays.asList(ConfigType.account, ConfigType.cos), new AttributeValidators.FeaturesSyncValidator(), "mobileEmailedContactsSync", "Force enable/disable sync for emailed contacts folder");
    mobileEmailSync = attributeFactory.create("enabled", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.FeaturesSyncValidator(), "mobileEmailFeatureSync", "Force enable/disable sync for emails folder");
    // Default taken once at construction from configAccessor.isDefaultStoreManager().
    powerstoreModuleEnabledAtStartup = attributeFactory.create(configAccessor.isDefaultStoreManager(), Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxPowerstore_ModuleEnabledAtStartup", "Defines whether the " + ModuleName.POWERSTORE.getCommercialName() + " module is automatically started together with Zimbra's mailboxd service. Setting this to \"false\" will make all module's features unavailable at the next service start/restart.");
    powerstoreMoveSchedulingEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxPowerstore_MoveSchedulingEnabled", "Defines whether to automatically start the application of HSM policies.");
    // Hour bounds 0 and 23; default 2.
    powerstoreMoveStartTime = attributeFactory.create(2L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(0, 23, "Invalid hour (0-23 values allowed for midnight-11pm)"), "ZxPowerstore_MoveStartTime", "Defines the starting time for the scheduled application of HSM policies, in a 24h format. If policy application scheduling is disabled, this property has no effects.");
    powerstoreEnableHsmOnNe = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "ZxPowerstore_EnableHsmOnNe", "Enables HSM policy application on Zimbra Network Edition. Make sure that Zimbra's and " + ModuleName.POWERSTORE.getCommercialName() + "'s HSM policy application commands are not executed at the same time to avoid useless I/O load.");
    deduplicateAfterScheduledMoveBlobs = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "deduplicateAfterScheduledMoveBlobs", "Enables deduplicate operation after scheduled move blobs");
    // Must be greater than 0; default 1024.
    powerstoreSpaceThreshold = attributeFactory.create(1024L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.GreaterThenValidator(0), "ZxPowerstore_SpaceThreshold", "Minimum free space for any storage " + ModuleName.POWERSTORE.getCommercialName() + " acts upon. When the free space on the appropriate device is lower than this threshold, any " + ModuleName.POWERSTORE.getCommercialName() + " operation will be stopped.");
    // Inclusive range 0 to 9, default 3.
    backupCompressionLevel = attributeFactory.create(3L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        // Also rejects null despite the @Nonnull annotation; String.valueOf turns null into "null"
        // for the message.
        if( newValue == null || newValue < 0 || newValue > 9  ) {
          throw new InvalidValueForAttributeError(backupCompressionLevel.name(), String.valueOf(newValue), "Should be a value between 0 and 9");
        }
        return newValue;
      }
    }, "backupCompressionLevel");
    // Inclusive range 2 to 32, default 5: 1 and 33 fail.
    backupNumberThreadsForItems = attributeFactory.create(5L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue == null || newValue < 2 || newValue > 32  ) {
          throw new InvalidValueForAttributeError(backupNumberThreadsForItems.name(), String.valueOf(newValue), "Should be a value between 2 and 32");
        }
        return newValue;
      }
    }, "backupNumberThreadsForItems");
    // Same 2 to 32 range, default 3.
    backupNumberThreadsForAccounts = attributeFactory.create(3L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue == null || newValue < 2 || newValue > 32  ) {
          throw new InvalidValueForAttributeError(backupNumberThreadsForAccounts.name(), String.valueOf(newValue), "Should be a value between 2 and 32");
        }
        return newValue;
      }
    }, "backupNumberThreadsForAccounts");
    // Server or global flag defaulting to false, with true as the trailing argument.
    maintenanceMode = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global) , "maintenanceMode", "Attribute to mark a server that a server is in maintenance mode", true);
    backupOnTheFlyMetadata = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global) , "backupOnTheFlyMetadata", "Enables writing metadata on backup on the fly instead of copy on write for items and account informations");
    backupSkipDLAndDynamicGroups = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global) , "backupSkipDLAndDynamicGroups", "Whether to skip Distribution Lists and Dynamic Groups in the backup");
    // Validator built around the injected SamlPropertiesMetadataFactory; domain or global level,
    // and the name string is "samlSettings".
    samlProperties = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), new SamlPropertiesValidator(samlPropertiesMetadataFactory), "samlSettings", "Set up saml identity provider, service provider and other settings");
    // Both mapping containers are checked by validators that receive the injected Provisioning,
    // and both are global only.
    ssoGroupsToCosMapping = attributeFactory.create(new ContainerImpl(), Container.class, Collections.singletonList(ConfigType.global), new AttributeValidators.CosMappingValidator(mProvisioning), "ssoGroupsToCosMapping", "Map sso groups to zimbra Cos");
    ssoGroupsToDistListMapping = attributeFactory.create(new ContainerImpl(), Container.class, Collections.singletonList(ConfigType.global), new AttributeValidators.DistListMappingValidator(mProvisioning), "ssoGroupsToDistListMapping", "Map sso groups to zimbra distribution list");
    // Provisioning is settable per domain or globally, while group sync is settable per account,
    // cos or globally; both default to false.
    ssoProvisioningEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.domain, ConfigType.global), "ssoProvisioningEnabled", "Enables auto-provisioning on Zimbra on a certain domain or globally");
    ssoGroupsSyncEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "ssoGroupsSyncEnabled", "Enable the synchronization of the sso groups with Zimbra distribution lists");
    // Checked by StringInSetCaseInsensitiveValidator against a fixed list of four allowed strings;
    // cos or global level.
    voipAPI = attributeFactory.create("", String.class, Arrays.asList(ConfigType.cos, ConfigType.global), new AttributeValidators.StringInSetCaseInsensitiveValidator(Arrays.asList("ARI", "Asterisk ARI", "3CXwc", "3CX WebClient")), "voipAPI", true);
    // UrlValidator receives the allowed schemes http and https.
    voipURI = attributeFactory.create("", String.class, Arrays.asList(ConfigType.cos, ConfigType.global), new AttributeValidators.UrlValidator(Arrays.asList("http", "https")), "voipURI", true);
    // voipUser and voipPassword reach down to the account level; voipExtension is account only.
    voipUser = attributeFactory.create("", String.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "voipUser", true);
    voipPassword = attributeFactory.create("", String.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "voipPassword", true);
    voipExtension = attributeFactory.create("", String.class, Collections.singletonList(ConfigType.account), "voipExtension", true);
    // The anti-DoS settings have no validators and pass an empty description.
    mobileAntiDosServiceEnabled = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "mobileAntiDosServiceEnabled", "");
    // TimeUnit.MINUTES.toMillis(10) is 600000 and toMillis(5) below is 300000, so jail duration
    // and time window are held in milliseconds; the request limit is 150.
    mobileAntiDosServiceJailDuration = attributeFactory.create(TimeUnit.MINUTES.toMillis(10), Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "mobileAntiDosServiceJailDuration", "");
    mobileAntiDosServiceMaxRequests = attributeFactory.create(150L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "mobileAntiDosServiceMaxRequests", "");
    mobileAntiDosServiceTimeWindow = attributeFactory.create(TimeUnit.MINUTES.toMillis(5), Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "mobileAntiDosServiceTimeWindow", "");
    scheduledMetadataArchivingEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "scheduledMetadataArchivingEnabled", "When backup archiving is enabled, this attribute defines whether scheduled operations will update backup archiving.");
    // Default is the shared static DEFAULT_ALGORITHM container.
    privateKeyAlgorithm = attributeFactory.create(DEFAULT_ALGORITHM, Container.class, Arrays.asList(ConfigType.server, ConfigType.global), "privateKeyAlgorithm", "");
    // Server level only, defaulting to true, with an empty description.
    migrateMobilePasswords = attributeFactory.create(true, Boolean.class, Collections.singletonList(ConfigType.server), "migrateMobilePasswords", "");
    auditLogRetentionDays = attributeFactory.create(30L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "auditLogRetentionDays", "");
    // Domain or global container with no validator, starting empty.
    HABAdditionalAddressBook = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "HABAdditionalAddressBook", "Container of account and folder ids shared as additional address books");
    // Same 5000 to 65535 bounds as the config ports; default 8389.
    addressBookServicePort = attributeFactory.create(8389L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(5000L, 65535L, "Assignable range is 5000 - 65535"), "addressBookServicePort", "Ports that allows address book connection");
    // Login page strings default to empty and are settable per domain or globally;
    // loginPageColorPalette uses the name "loginPageColorSet".
    loginPageBackgroundImage = attributeFactory.create(("" ), String.class, Arrays.asList(ConfigType.domain,ConfigType.global), "loginPageBackgroundImage");
    loginPageLogo = attributeFactory.create(("" ), String.class, Arrays.asList(ConfigType.domain,ConfigType.global), "loginPageLogo");
    loginPageColorPalette = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "loginPageColorSet");
    loginPageFavicon = attributeFactory.create(("" ), String.class, Arrays.asList(ConfigType.domain,ConfigType.global), "loginPageFavicon");
    loginPageSkinLogoAppBanner = attributeFactory.create(("" ), String.class, Arrays.asList(ConfigType.domain,ConfigType.global), "loginPageSkinLogoAppBanner");
    loginPageSkinLogoURL = attributeFactory.create(("" ), String.class, Arrays.asList(ConfigType.domain,ConfigType.global), "loginPageSkinLogoURL");
    loginPageTitle = attributeFactory.create(("" ), String.class, Arrays.asList(ConfigType.domain, ConfigType.global), "loginPageTitle");
    // Ten policy containers, one per access channel, each defaulting to an empty container at
    // domain or global level with no validator.
    authMobileAppPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authMobileAppPolicies");
    authWebUIPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authWebUIPolicies");
    authWebAdminUIPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authWebAdminUIPolicies");
    authEASPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authEASPolicies");
    authZmWebUIPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authZmWebUIPolicies");
    authDavPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authDavPolicies");
    authCliPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authCliPolicies");
    authSmtpPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authSmtpPolicies");
    authImapPolicies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authImapPolicies");
    authPop3Policies = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authPop3Policies");
    // Bounds 0 and 5, default 3.
    authRetryBeforeTokenInvalidation = attributeFactory.create(3L, Long.class, Arrays.asList(ConfigType.domain, ConfigType.global), new AttributeValidators.ValueInRangeValidator(0, 5), "authRetryBeforeTokenInvalidation", "The maximum number of attempts before invalidating the session token");
    // No validator; per its description 0 means no expiry.
    authTrustedDeviceExpiration = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authTrustedDeviceExpiration", "Days after Trusted Device expiration. 0 means it never expires.");
    // Global only, default 0, with true as the trailing argument; authCreateKeyAtStartup below
    // passes false.
    authLastPublicHostnameNotification = attributeFactory.create(0L, Long.class, Collections.singleton(ConfigType.global), "authLastPublicHostnameNotification", true);
    authCreateKeyAtStartup = attributeFactory.create(false, Boolean.class, Collections.singleton(ConfigType.global), "authCreateKeyAtStartup", false);
    authJalretiaAuthenticationOnly = attributeFactory.create(false, Boolean.class,Arrays.asList(ConfigType.domain, ConfigType.global), "authJalretiaAuthenticationOnly");
    // Server or global flag defaulting to false, with true as the trailing argument.
    authDebugHandler = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.server, ConfigType.global), "authDebugHandler", "Enable/disable Rest-Handler for debug purposes.", true);
    // Bounds 0 and 3, default 0.
    authOtpDiscrepancy = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.domain, ConfigType.global), new AttributeValidators.ValueInRangeValidator(0, 3), "authOtpDiscrepancy", "OTP number of period discrepancy");
    // Bounds 3 and 10, with the default 10 sitting on the upper bound.
    authRetryBeforeOtpInvalidation = attributeFactory.create(10L, Long.class, Arrays.asList(ConfigType.domain, ConfigType.global), new AttributeValidators.ValueInRangeValidator(3, 10), "authRetryBeforeOtpInvalidation", "The maximum number of attempts before invalidating the OTP");
    // Domain or global container starting empty, with true as the trailing argument.
    authSignatureCertificate = attributeFactory.create( new ContainerImpl(), Container.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authSignatureCertificate", true);
    authMissingPublicServiceHostnameNotificationEnabled = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.domain, ConfigType.global), "authMissingPublicServiceHostnameNotificationEnabled", false);
    // Only account and cos levels; checked by AuthPolicy2FAValidator, default 0.
    authWebEnforce2FA = attributeFactory.create(0L, Long.class, Arrays.asList(ConfigType.account, ConfigType.cos), new AttributeValidators.AuthPolicy2FAValidator(), "authWebEnforce2FA", "Enable 2FA for trusting IP or device on Zimbra web");
    authDbCleanerCron = attributeFactory.create("17 */12 * * *", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.CronSchedulerPatternValidator(), "authDbCleanerCron", "Indicates the activation time cron string of the Auth db cleaner");
    // "0 4 * * *" fires daily at 04:00 in five-field cron; the name string is
    // "ZxMobile_TrackingScheduler".
    zxMobileTrackingScheduler = attributeFactory.create( "0 4 * * *", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.CronSchedulerPatternValidator(), "ZxMobile_TrackingScheduler", "Cron scheduling pattern to start a Mobile Tracking");
    // Mirrors teamEditMessageTimeLimit: negatives fail, 0 passes, default 10 minutes.
    teamDeleteMessageTimeLimit = attributeFactory.create(10L, Long.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), new Attribute.Validator<Long>() {
      @Override
      public Long validate(String fieldName, ObjectId objectId, @Nonnull Long newValue) throws InvalidValueForAttributeError
      {
        if( newValue < 0  ){
          throw new InvalidValueForAttributeError(teamDeleteMessageTimeLimit.name(), newValue.toString(), "Value must be >= 0");
        }
        return newValue;
      }
    }, "teamDeleteMessageTimeLimit", "Defines for how much a message can be deleted after being sent, in minutes");
    // Account, cos or global flags, both defaulting to true.
    teamCanReplyToMessages = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamCanReplyToMessages", "Give or revoke the possibility to users to reply to messages");
    teamCanForwardMessages = attributeFactory.create(true, Boolean.class, Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global), "teamCanForwardMessages", "Give or revoke the possibility to users to forward messages");
    // Coordinator and broker strings default to empty with no validator; brokerAuthentication
    // starts as an empty container.
    coordinator = attributeFactory.create("", String.class, Arrays.asList(ConfigType.server, ConfigType.global), "coordinator", "Active replica coordinator");
    brokers = attributeFactory.create("", String.class, Arrays.asList(ConfigType.server, ConfigType.global), "brokers");
    brokerAuthentication = attributeFactory.create(new ContainerImpl(), Container.class, Arrays.asList(ConfigType.server, ConfigType.global), "brokerAuthentication");
    // Bounds 1 and 10, default 3.
    consumerReplicaThreads = attributeFactory.create(3L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.ValueInRangeValidator(1, 10), "consumerReplicaThreads", "Number of replica consumers running in parallel. If the number of consumer is higher " +
        "than the number of partition some consumers will be idle.");
    // Collection of endpoint strings, empty by default.
    contentExtractionEndpoints = attributeFactory.createCollections(Collections.emptySet(), String.class, Arrays.asList(ConfigType.server, ConfigType.global), "contentExtractionEndpoints", "List of endpoints of content extraction tools");
    // 100L * 1024 * 1024 is 104857600. The text length limit below, 100_000L, uses an underscore
    // separator and equals 100000.
    contentExtractionMaxFileSize = attributeFactory.create(100L * 1024 * 1024, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "contentExtractionMaxFileSize", "Max size of files parsed with external content extraction endpoint");
    contentExtractionParsedTextMaxLength = attributeFactory.create(100_000L, Long.class, Arrays.asList(ConfigType.server, ConfigType.global), "contentExtractionParsedTextMaxLength", "Max length of the extracted text");
    // cos and global levels only, both defaulting to false.
    teamHideUserPresenceUpdates = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.cos, ConfigType.global), "teamHideUserPresenceUpdates", "Indicates if the user's presence is visible");
    teamHideMessageReads = attributeFactory.create(false, Boolean.class, Arrays.asList(ConfigType.cos, ConfigType.global), "teamHideMessageReads", "Tells whether update events shouldn't be sent to users when there’s a message read");
    // Deprecated single-server settings; teamVideoServerInstances carries host and secret per
    // entry.
    teamVideoServerSharedSecret = attributeFactory.create("", String.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamVideoServerSharedSecret", "Defines a secret to send to the video server with every request", true);
    teamVideoServerHostname = attributeFactory.create("", String.class, Arrays.asList(ConfigType.server, ConfigType.global), "teamVideoServerHostname", true);
    // Fires at minute 0 of hours 0 and 12 in five-field cron, with true as the trailing argument.
    haAuthDataDumpCronString = attributeFactory.create("0 */12 * * *", String.class, Arrays.asList(ConfigType.server, ConfigType.global), new AttributeValidators.CronSchedulerPatternValidator(), "haAuthDataDumpCronString", "Indicates the activation time cron string of the Auth data dump scheduler to synchronize replicas", true);
    // Created with an empty container; its keys are written after every attribute exists.
    licenseISPRetryPolicy = attributeFactory.create(new ContainerImpl(), Container.class, Collections.singletonList(ConfigType.global), "licenseISPRetryPolicy", "Container of ISP license retry policy");
    // Arrays.asList with one element gives a global-only hierarchy. Bounds 20 and 120 seconds,
    // default 60.
    driveZxLinkTimeoutInSeconds = attributeFactory.create(60L, Long.class, Arrays.asList(ConfigType.global), new AttributeValidators.ValueInRangeValidator(20L, 120L, "The value should be between 20 seconds and 120 seconds"), "driveZxLinkTimeoutInSeconds", "Defines the timeout of ZxLink protocol for the drive module (the default is: 60 seconds). The value should be between 20 seconds and 120 seconds");

    // Writes the retry-policy defaults into the container returned by getDefault(), since the
    // factory received an empty container.
    Container licenseISPRetryPolicyDefault = licenseISPRetryPolicy.getDefault();
    // Defaults: no exponential growth, at most 3 retries, and 10 seconds of sleep between
    // attempts.
    licenseISPRetryPolicyDefault.putBoolean("exponential", false);
    licenseISPRetryPolicyDefault.putLong("maxRetry", 3);
    licenseISPRetryPolicyDefault.putLong("sleepSeconds", 10);
    // Integer.MAX_VALUE, 2147483647 seconds, stored as a long, is used as the timeout ceiling.
    licenseISPRetryPolicyDefault.putLong("maxTimeoutSeconds", Integer.MAX_VALUE);
  }

  /**
   * Builds a fresh list on every call by reflecting over this class's declared fields. Callers get
   * their own mutable ArrayList, and each call costs a pass over all fields.
   */
  public List<Attribute> getList()
  {
    List<Attribute> attributes = new ArrayList<>();

    // getDeclaredFields returns fields in no guaranteed order, so neither this list nor the first
    // match found by valueOf has a fixed order.
    final Field[] fields = getClass().getDeclaredFields();
    for (Field field : fields) {
      // Generic arguments are erased at runtime, so Attribute<Boolean>, Attribute<Long> and
      // Attribute<Container> all have field type Attribute and match. A field declared as a
      // subclass of Attribute would not match, and neither would a Container field such as
      // DEFAULT_ALGORITHM.
      if (field.getType().equals(Attribute.class)) {
        try {
          // Reads the value held by this instance.
          attributes.add((Attribute) field.get(this));
        } catch (IllegalAccessException e) {
          // A reflection failure is logged and that field skipped. The list can then be shorter
          // than the number of Attribute fields, and no exception reaches the caller.
          ZELog.core.err(ZEUtils.exceptionToString(e));
        }
      }
    }

    return attributes;
  }

  /**
   * Exact, case-sensitive match on name(). When nothing matches, it throws NoSuchAttributeError
   * naming the requested string.
   */
  public Attribute valueOf(String name) throws NoSuchAttributeError {
      return retrieveAttributeFromName(attribute -> attribute.name().equals(name))
              .orElseThrow(() -> new NoSuchAttributeError(name));
  }

  /**
   * Same as valueOf but with equalsIgnoreCase, so a request for "DEBRANDED" matches an attribute
   * whose name() is "debranded". If two names differed only by case, the first in getList order
   * would win.
   */
  public Attribute valueOfIgnoreCase(String name) throws NoSuchAttributeError
  {
      return retrieveAttributeFromName(attribute -> attribute.name().equalsIgnoreCase(name))
              .orElseThrow(() -> new NoSuchAttributeError(name));
  }

  /**
   * Shared by both lookups. It returns the first match in getList order, or an empty Optional, and
   * each call runs a full reflection pass.
   */
  private Optional<Attribute> retrieveAttributeFromName(Predicate<Attribute> matcher)
  {
    return getList().stream().filter(matcher).findFirst();
  }

  /**
   * Returns the attributes whose hierarchy contains the given level, as an unmodifiable list. For
   * example, listOfType(ConfigType.delegated) yields canViewMail and canEditFeatures, in getList
   * order.
   */
  public List<Attribute> listOfType(ConfigType type)
  {
    // Initial capacity 32, trimmed once filled.
    ArrayList<Attribute> attributeList = new ArrayList<>(32);

    for (Attribute attribute : getList()) {
      // Walks the whole hierarchy, and an attribute is added once per occurrence of the type, so a
      // hierarchy naming the same level twice would add it twice.
      Iterator<ConfigType> hierarchyIterator = attribute.getHierarchy();

      while (hierarchyIterator.hasNext()) {
        ConfigType hierarchyType = hierarchyIterator.next();

        // Compares with ==, by reference.
        if (hierarchyType == type) {
          attributeList.add(attribute);
        }
      }
    }
    // trimToSize drops unused capacity before the list is wrapped.
    attributeList.trimToSize();
    // The wrapper rejects changes. Its backing list is local to this call, so no other code holds
    // a reference that could change it.
    return Collections.unmodifiableList(attributeList);
  }

  /**
   * Picks the single level for store-related attributes. It reads mPackageVendor, so it must run
   * after that field is assigned; the constructor calls it for localStoreCachePath, stores and
   * incomingPath.
   */
  private Collection<ConfigType> getStoresHierarchy() {
    if (mPackageVendor.isZimbraX()) {
      // ZimbraX packages use the single system level.
      return Collections.singletonList(ConfigType.system);
    }

    // Every other vendor gets the single server level, so those three attributes then appear in
    // listOfType(ConfigType.server).
    return Collections.singletonList(ConfigType.server);
  }
}
