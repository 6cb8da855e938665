/*
 * Copies settings from the legacy key/value store into typed config attributes on the local
 * server, until a marker in the instance config says this has been done. The constructor pairs
 * each legacy key with its target attribute in a shared map and also groups the keys by module.
 * With config listener notifications paused, start() walks that map and skips attributes that are
 * already set at server or global level or that are absent from the legacy store. It converts each
 * remaining legacy string to the attribute's type and writes it on the local server object. A
 * failure is reported under the key's module, and the marker is written only when no key failed,
 * so a later start retries the remaining keys.
 */
package com.jalretia.modules.config.services;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.report.GenericReportBuilder;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.core.ReportManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.openzal.zal.Provisioning;

/**
 * Migrates all properties that are set on the legacy configuration store
 * to the new config implementation.
 */
public class PropertiesMigrator implements Service
{

  /**
   * Marker read and written through ZEConfig's instance settings; once it parses as true, start()
   * migrates nothing.
   */
  public static final String MIGRATION_KEY       = "PROPERTIES_MIGRATED";
  /**
   * Legacy property names as read from ConfigAccessor; each one that is migrated is paired with an
   * attribute in the constructor.
   */
  public static final String KEY_NOTIFICATION_LEVEL = "ZxCore_NTLevel";
  public static final String KEY_NOTIFICATION_MAIL_FROM = "ZxCore_NTMailFrom";
  public static final String KEY_NOTIFICATION_MAIL = "ZxCore_NTMail";
  public static final String KEY_LOG_LEVEL       = "ZxCore_LogLevel";
  public static final String KEY_NOTIFY_UPDATES  = "ZxCore_NotifyUpdates";
  public static final String KEY_OVERRIDE_NE_MOBILE = "ZxCore_OverrideNEMobile";
  public static final String KEY_LICENSE_WARNING_RCPTS = "ZxCore_LicenseWarningRecipients";
  public static final String KEY_SEND_FULL_ERROR_REPORTS = "ZxCore_SendFullErrorReports";
  public static final String KEY_MIN_HEAP_SIZE = "ZxCore_MinHeapSize";
  public static final String KEY_CLIENT_MOBILE_PASSWORD_ENABLED = "ZxCore_Client_MobilePasswordEnabled";
  public static final String KEY_CLIENT_MOBILE_SHARED_FOLDERS_ENABLED = "ZxCore_Client_MobileSharedFoldersEnabled";
  public static final String KEY_SEND_JALRETIA_ERROR_LOG = "ZxCore_SendJalretiaErrorLog";
  public static final boolean OVERRIDE_NE_DEFAULT = false;
  public static final String KEY_ADMIN_MODULE_ENABLED_AT_STARTUP  = "ZxAdmin_ModuleEnabledAtStartup";
  public static final String KEY_ADMIN_LOG_ENABLED  = "ZxAdmin_AdminLogEnabled";
  public static final String KEY_ADMIN_LOG_PATH  = "ZxAdmin_AdminLogPath";
  public static final String KEY_MAX_LOG_RESULTS = "ZxAdmin_MaxAdminLogLines";
  public static final String KEY_MAX_LOG_LINES_READABLE = "ZxAdmin_MaxReadableLogsFromFile";
  public static final String KEY_VIEW_MAIL_ENABLED = "ZxAdmin_ViewMailEnabled";
  public static final String KEY_SEND_REPORTS_TO_DELEGATED_ENABLED = "ZxAdmin_SendReportsToDelegated";
  public static final long NUM_TRIAL_VALID_BACKUP_DAYS           = 30L;
  public static final String DEFAULT_COSID         = "e00428a1-0c00-11d9-836a-000d93afea2a";
  public static final String DEFAULT_EXTERNAL_COSID= "f27456a8-0c00-11d9-280a-286d93afea2g";
  public static final String KEY_DESTINATION_PATH   = "ZxBackup_DestPath";
  public static final String KEY_SYNC_START_TIME    = "ZxBackup_SmartScanStartTime";
  public static final String KEY_PURGE_START_DAY    = "ZxBackup_PurgeWeekDay";
  public static final String KEY_DO_SYNC_ON_STARTUP = "ZxBackup_DoSmartScanOnStartup";
  public static final String KEY_SMART_SCAN_SCHEDULING = "ZxBackup_SmartScanSchedulingEnabled";
  public static final String KEY_REALTIME_SCANNER = "ZxBackup_RealTimeScanner";
  public static final String KEY_DATA_RETENTION_DAYS   = "ZxBackup_DataRetentionDays";
  public static final String KEY_SPACE_THRESHOLD       = "ZxBackup_SpaceThreshold";
  public static final String KEY_BACKUP_MODULE_ENABLED_AT_STARTUP  = "ZxBackup_ModuleEnabledAtStartup";
  public static final String KEY_BACKUP_CUSTOMIZATIONS = "ZxBackup_BackupCustomizations";
  public static final String KEY_PURGE_CUSTOMIZATIONS  = "ZxBackup_PurgeCustomizations";
  public static final String KEY_MAX_METADATA_SIZE = "ZxBackup_MaxMetadataSize";
  public static final String KEY_USE_INSTANT_NOTIFICATION = "ZxMobile_UseInstantNotifications";
  public static final String KEY_NOT_LATENCY = "ZxMobile_NotificationsLatency";
  public static final String KEY_MAX_PING_HEARTBEAT = "ZxMobile_MaxPingHeartbeat";
  public static final String KEY_WINDOW_SIZE_LIMIT = "ZxMobile_WindowSizeLimit";
  public static final String KEY_FILTER_DAYS_LIMIT = "ZxMobile_FilterDaysLimit";
  public static final String KEY_MOBILE_MODULE_ENABLED_AT_STARTUP  = "ZxMobile_ModuleEnabledAtStartup";
  public static final String KEY_TESTING_ENABLED  = "ZxMobile_TestingEnabled";
  public static final String KEY_IMAP_DELETED_FILTER  = "ZxMobile_ImapDeletedFilterEnabled";
  public static final String KEY_MAX_GLOBAL_VERSION = "ZxMobile_MaxGlobalVersion";
  public static final String KEY_DEVICE_MANAGEMENT_ENABLED = "ZxMobile_DeviceManagementEnabled";
  public static final String KEY_MAX_SAMSUNG_VERSION = "ZxMobile_MaxSamsungVersion";
  public static final String KEY_POWERSTORE_MODULE_ENABLED_AT_STARTUP = "ZxPowerstore_ModuleEnabledAtStartup";
  public static final String KEY_MOVE_SCHEDULING               = "ZxPowerstore_MoveSchedulingEnabled";
  public static final String KEY_MOVE_START_TIME               = "ZxPowerstore_MoveStartTime";
  public static final String KEY_ENABLE_HSM_ON_NE              = "ZxPowerstore_EnableHsmOnNe";
  public static final String KEY_POWERSTORE_SPACE_THRESHOLD    = "ZxPowerstore_SpaceThreshold";
  public static final String KEY_ZXCHAT_MODULE_ENABLED_AT_STARTUP = "ZxChat_ModuleEnabledAtStartup";
  public static final String KEY_LOG_ENABLED = "ZxChat_LogEnabled";
  public static final String KEY_INTERVAL_SAVE_UNDELIVERED = "ZxChat_IntervalSaveUndelivered";
  public static final String KEY_MAX_DL_BUDDIES = "ZxChat_MaxDLBuddies";
  public static final String KEY_USE_LEGACY_SSL_PORT = "ZxChat_UseLegacySSLPort";
  public static final String KEY_ALLOW_UNENCRYPTED_PASSWORD = "ZxChat_AllowUnencryptedPassword";
  public static final String KEY_SILENT_ERROR_REPORTING = "ZxChat_SilentErrorReporting";
  public static final int MIN_INTERVAL_MINUTES          = 1;
  public static final int MAX_INTERVAL_MINUTES          = 12 * 60 * 60;
  /**
   * 16 * 1024 = 16384.
   */
  public static final int MAX_MESSAGE_SIZE              = 16 * 1024;
  /**
   * String forms of the booleans: "false" is the default when reading the marker, so an absent
   * marker means not yet migrated, and "true" is written on success.
   */
  private final static String STR_FALSE                 = Boolean.toString(false);
  private final static String STR_TRUE                  = Boolean.toString(true);
  public static final String KEY_DISABLE_CHAT_HISTORY = "ZxChat_DisableChatHistory";
  public static final String KEY_DISABLE_JALRETIA_BRAND = "ZxChat_RemoveJalretiaBrand";
  private final ReportManager         mReportManager;
  private final GenericReportBuilder  mGenericReportBuilder;
  private final ConfigObjectAccessor  mConfigObjectAccessor;
  private final ConfigAccessor        mConfigAccessor;
  private final AttributeList         mAttributeList;
  private final ZEConfig              mZEConfig;
  private final Provisioning          mProvisioning;
  private final ConfigListenerManager mConfigListenerManager;

  /**
   * Static, yet replaced by a new map on every construction. It is a HashMap, so start() visits
   * the keys in no fixed order.
   */
  private static Map<String, Attribute> propertyAttributeMap;
  /**
   * The module key lists are used only by getModuleByPropertyKey to label error reports, while the
   * map decides what is migrated.
   */
  private List<String> adminPropertyKeys;
  private List<String> backupPropertyKeys;
  private List<String> chatPropertyKeys;
  private List<String> corePropertyKeys;
  private List<String> mobilePropertyKeys;
  private List<String> powerstorePropertyKeys;
  private List<String> oldChatPropertyKeys;

  /**
   * Guice supplies every dependency; the constructor only stores them and builds the key tables,
   * touching no stored data.
   */
  @Inject
  public PropertiesMigrator( final ReportManager reportManager,
                             final GenericReportBuilder genericReportBuilder,
                             final ConfigObjectAccessor objectAccessor,
                             final ConfigAccessor configAccessor,
                             final AttributeList attributeList,
                             final ZEConfig zeConfig,
                             final Provisioning provisioning,
                             final ConfigListenerManager configListenerManager)
  {
    mReportManager = reportManager;
    mGenericReportBuilder = genericReportBuilder;
    mConfigObjectAccessor = objectAccessor;
    mConfigAccessor       = configAccessor;
    mAttributeList        = attributeList;
    mZEConfig             = zeConfig;
    mProvisioning         = provisioning;
    mConfigListenerManager = configListenerManager;

    // Each block below fills a module list and puts map entries. A new key needs a map entry to be
    // migrated at all and a list entry to be reported under its module rather than CONFIG.
    propertyAttributeMap = new HashMap<String, Attribute>();

    adminPropertyKeys = Arrays.asList(KEY_ADMIN_MODULE_ENABLED_AT_STARTUP,
                                      KEY_ADMIN_LOG_ENABLED,
                                      KEY_ADMIN_LOG_PATH,
                                      KEY_MAX_LOG_RESULTS,
                                      KEY_MAX_LOG_LINES_READABLE,
                                      KEY_VIEW_MAIL_ENABLED,
                                      KEY_SEND_REPORTS_TO_DELEGATED_ENABLED  );
    propertyAttributeMap.put(KEY_ADMIN_MODULE_ENABLED_AT_STARTUP,
                             mAttributeList.adminModuleEnabledAtStartup);
    propertyAttributeMap.put(KEY_ADMIN_LOG_ENABLED,
                             mAttributeList.adminLogEnabled);
    propertyAttributeMap.put(KEY_ADMIN_LOG_PATH,
                             mAttributeList.adminLogPath);
    propertyAttributeMap.put(KEY_MAX_LOG_RESULTS,
                             mAttributeList.adminMaxAdminLogLines);
    propertyAttributeMap.put(KEY_MAX_LOG_LINES_READABLE,
                             mAttributeList.adminMaxReadableLogsFromFile);
    propertyAttributeMap.put(KEY_VIEW_MAIL_ENABLED,
                             mAttributeList.adminViewMailEnabled);
    propertyAttributeMap.put(KEY_SEND_REPORTS_TO_DELEGATED_ENABLED,
                             mAttributeList.adminSendReportsToDelegated);

    backupPropertyKeys = Arrays.asList(KEY_DESTINATION_PATH,
                                       KEY_SYNC_START_TIME,
                                       KEY_PURGE_START_DAY,
                                       KEY_DO_SYNC_ON_STARTUP,
                                       KEY_SMART_SCAN_SCHEDULING,
                                       KEY_REALTIME_SCANNER,
                                       KEY_DATA_RETENTION_DAYS,
                                       KEY_SPACE_THRESHOLD,
                                       KEY_BACKUP_MODULE_ENABLED_AT_STARTUP,
                                       KEY_BACKUP_CUSTOMIZATIONS,
                                       KEY_PURGE_CUSTOMIZATIONS,
                                       KEY_MAX_METADATA_SIZE);

    propertyAttributeMap.put(KEY_DESTINATION_PATH,
                             mAttributeList.backupDestPath);
    propertyAttributeMap.put(KEY_SYNC_START_TIME,
                             mAttributeList.backupSmartScanStartTime);
    propertyAttributeMap.put(KEY_PURGE_START_DAY, mAttributeList.backupPurgeWeekDay);
    propertyAttributeMap.put(KEY_DO_SYNC_ON_STARTUP,
                             mAttributeList.backupDoSmartScanOnStartup);
    propertyAttributeMap.put(KEY_SMART_SCAN_SCHEDULING,
                             mAttributeList.backupSmartScanSchedulingEnabled);
    propertyAttributeMap.put(KEY_REALTIME_SCANNER,
                             mAttributeList.backupRealTimeScanner);
    propertyAttributeMap.put(KEY_DATA_RETENTION_DAYS,
                             mAttributeList.backupItemsRetentionDays);
    propertyAttributeMap.put(KEY_SPACE_THRESHOLD,
                             mAttributeList.backupSpaceThreshold);
    propertyAttributeMap.put(KEY_BACKUP_MODULE_ENABLED_AT_STARTUP,
                             mAttributeList.backupModuleEnabledAtStartup);
    propertyAttributeMap.put(KEY_BACKUP_CUSTOMIZATIONS,
                             mAttributeList.backupBackupCustomizations);
    propertyAttributeMap.put(KEY_PURGE_CUSTOMIZATIONS,
                             mAttributeList.backupPurgeCustomizations);
    propertyAttributeMap.put(KEY_MAX_METADATA_SIZE,
                             mAttributeList.backupMaxMetadataSize);

    chatPropertyKeys = Arrays.asList(KEY_ZXCHAT_MODULE_ENABLED_AT_STARTUP,
                                     KEY_LOG_ENABLED,
                                     KEY_INTERVAL_SAVE_UNDELIVERED,
                                     KEY_MAX_DL_BUDDIES,
                                     KEY_USE_LEGACY_SSL_PORT,
                                     KEY_ALLOW_UNENCRYPTED_PASSWORD,
                                     KEY_SILENT_ERROR_REPORTING);

    propertyAttributeMap.put(KEY_ZXCHAT_MODULE_ENABLED_AT_STARTUP,
                             mAttributeList.chatModuleEnabledAtStartup);
    propertyAttributeMap.put(KEY_LOG_ENABLED, mAttributeList.chatLogEnabled);
    propertyAttributeMap.put(KEY_INTERVAL_SAVE_UNDELIVERED,
                             mAttributeList.chatIntervalSaveUndelivered);
    propertyAttributeMap.put(KEY_MAX_DL_BUDDIES, mAttributeList.chatMaxDLBuddies);
    propertyAttributeMap.put(KEY_USE_LEGACY_SSL_PORT,
                             mAttributeList.chatUseLegacySSLPort);
    propertyAttributeMap.put(KEY_ALLOW_UNENCRYPTED_PASSWORD,
                             mAttributeList.chatAllowUnencryptedPassword);
    propertyAttributeMap.put(KEY_SILENT_ERROR_REPORTING,
                             mAttributeList.chatSilentErrorReporting);

    corePropertyKeys = Arrays.asList(KEY_NOTIFICATION_LEVEL,
                                     KEY_NOTIFICATION_MAIL_FROM,
                                     KEY_NOTIFICATION_MAIL,
                                     KEY_LOG_LEVEL,
                                     KEY_NOTIFY_UPDATES,
                                     KEY_OVERRIDE_NE_MOBILE,
                                     KEY_LICENSE_WARNING_RCPTS,
                                     KEY_SEND_FULL_ERROR_REPORTS,
                                     KEY_MIN_HEAP_SIZE,
                                     KEY_CLIENT_MOBILE_PASSWORD_ENABLED,
                                     KEY_CLIENT_MOBILE_SHARED_FOLDERS_ENABLED,
                                     KEY_SEND_JALRETIA_ERROR_LOG);

    propertyAttributeMap.put(KEY_NOTIFICATION_LEVEL,
                             mAttributeList.coreNotificationLevel);
    propertyAttributeMap.put(KEY_NOTIFICATION_MAIL_FROM,
                             mAttributeList.coreNotificationMailFrom);
    propertyAttributeMap.put(KEY_NOTIFICATION_MAIL,
                             mAttributeList.coreNotificationMail);
    propertyAttributeMap.put(KEY_LOG_LEVEL, mAttributeList.coreLogLevel);
    propertyAttributeMap.put(KEY_NOTIFY_UPDATES,
                             mAttributeList.coreNotifyUpdates);
    propertyAttributeMap.put(KEY_OVERRIDE_NE_MOBILE,
                             mAttributeList.coreOverrideNEMobile);
    propertyAttributeMap.put(KEY_LICENSE_WARNING_RCPTS,
                             mAttributeList.coreLicenseWarningRecipients);
    propertyAttributeMap.put(KEY_SEND_FULL_ERROR_REPORTS,
                             mAttributeList.coreSendFullErrorReports);
    propertyAttributeMap.put(KEY_MIN_HEAP_SIZE, mAttributeList.coreMinHeapSize);
    propertyAttributeMap.put(KEY_CLIENT_MOBILE_PASSWORD_ENABLED,
                             mAttributeList.coreClientMobilePasswordEnabled);
    propertyAttributeMap.put(KEY_CLIENT_MOBILE_SHARED_FOLDERS_ENABLED,
                             mAttributeList.coreClientMobileSharedFoldersEnabled);
    propertyAttributeMap.put(KEY_SEND_JALRETIA_ERROR_LOG,
                             mAttributeList.coreSendJalretiaErrorLog);

    mobilePropertyKeys = Arrays.asList(KEY_USE_INSTANT_NOTIFICATION,
                                       KEY_NOT_LATENCY,
                                       KEY_MAX_PING_HEARTBEAT,
                                       KEY_WINDOW_SIZE_LIMIT,
                                       KEY_FILTER_DAYS_LIMIT,
                                       KEY_MOBILE_MODULE_ENABLED_AT_STARTUP,
                                       KEY_TESTING_ENABLED,
                                       KEY_IMAP_DELETED_FILTER,
                                       KEY_MAX_GLOBAL_VERSION,
                                       KEY_DEVICE_MANAGEMENT_ENABLED,
                                       KEY_MAX_SAMSUNG_VERSION);

    propertyAttributeMap.put(KEY_USE_INSTANT_NOTIFICATION,
                             mAttributeList.mobileUseInstantNotifications);
    propertyAttributeMap.put(KEY_NOT_LATENCY,
                             mAttributeList.mobileNotificationsLatency);
    propertyAttributeMap.put(KEY_MAX_PING_HEARTBEAT,
                             mAttributeList.mobileMaxPingHeartbeat);
    propertyAttributeMap.put(KEY_WINDOW_SIZE_LIMIT,
                             mAttributeList.mobileWindowSizeLimit);
    propertyAttributeMap.put(KEY_FILTER_DAYS_LIMIT,
                             mAttributeList.mobileFilterDaysLimit);
    propertyAttributeMap.put(KEY_MOBILE_MODULE_ENABLED_AT_STARTUP,
                             mAttributeList.mobileModuleEnabledAtStartup);
    propertyAttributeMap.put(KEY_TESTING_ENABLED,
                             mAttributeList.mobileTestingEnabled);
    propertyAttributeMap.put(KEY_IMAP_DELETED_FILTER,
                             mAttributeList.mobileImapDeletedFilterEnabled);
    propertyAttributeMap.put(KEY_MAX_GLOBAL_VERSION,
                             mAttributeList.mobileMaxGlobalVersion);
    propertyAttributeMap.put(KEY_DEVICE_MANAGEMENT_ENABLED,
                             mAttributeList.mobileDeviceManagementEnabled);
    propertyAttributeMap.put(KEY_MAX_SAMSUNG_VERSION,
                             mAttributeList.mobileMaxSamsungVersion);

    powerstorePropertyKeys = Arrays.asList(KEY_POWERSTORE_MODULE_ENABLED_AT_STARTUP,
                                           KEY_MOVE_SCHEDULING,
                                           KEY_MOVE_START_TIME,
                                           KEY_ENABLE_HSM_ON_NE,
                                           KEY_POWERSTORE_SPACE_THRESHOLD);

    propertyAttributeMap.put(KEY_POWERSTORE_MODULE_ENABLED_AT_STARTUP,
                             mAttributeList.powerstoreModuleEnabledAtStartup);
    propertyAttributeMap.put(KEY_MOVE_SCHEDULING,
                             mAttributeList.powerstoreMoveSchedulingEnabled);
    propertyAttributeMap.put(KEY_MOVE_START_TIME,
                             mAttributeList.powerstoreMoveStartTime);
    propertyAttributeMap.put(KEY_ENABLE_HSM_ON_NE,
                             mAttributeList.powerstoreEnableHsmOnNe);
    propertyAttributeMap.put(KEY_POWERSTORE_SPACE_THRESHOLD,
                             mAttributeList.powerstoreSpaceThreshold);

    // Chat keys stored under an older naming; they are still reported under TEAM like the other
    // chat keys.
    oldChatPropertyKeys = Arrays.asList(KEY_DISABLE_CHAT_HISTORY, KEY_DISABLE_JALRETIA_BRAND);

    // The legacy key says "disable" while the target attribute says "enabled", so start() negates
    // this one value; the branding key below keeps its polarity.
    propertyAttributeMap.put(KEY_DISABLE_CHAT_HISTORY, mAttributeList.historyEnabled);
    propertyAttributeMap.put(KEY_DISABLE_JALRETIA_BRAND, mAttributeList.debranded);
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Cleared by any per-key failure; it alone decides whether the marker is written at the end.
    boolean migrationWithoutErrors = true;

    // Paused so that the many setEntry calls below do not notify listeners one by one. The finally
    // block resumes notifications even when an exception escapes, for example from the marker read
    // or from isSet, which lie outside the per-key catch.
    mConfigListenerManager.pauseNotifications();
    try
    {
      // Boolean.valueOf accepts only "true" in any letter case, so an absent marker or any other
      // stored text lets the migration run again.
      if(!Boolean.valueOf(mZEConfig.getFromInstance(MIGRATION_KEY, STR_FALSE)))
      {
        for(String propertyKey : propertyAttributeMap.keySet())
        {
          Attribute newAttribute = propertyAttributeMap.get(propertyKey);

          // A value already present at server or global level is never overwritten. After a
          // partial failure this also makes a rerun skip the keys that were migrated before.
          if(!isSet(newAttribute))
          {
            try
            {
              // A null default separates an absent legacy key, which is skipped without error,
              // from one that is present.
              String legacyValue = mConfigAccessor.get(propertyKey, null);
              if(legacyValue == null)
              {
                continue;
              }

              // Long.valueOf may throw here, for example on "12a"; the catch below reports it and
              // leaves this key unmigrated. The conversion also runs for collection attributes,
              // although its result is only used for scalars.
              Object attributeValue = castToCorrectType(newAttribute, legacyValue);

              if(newAttribute.isCollection())
              {
                // Collection values are stored as a semicolon-separated list
                Set<String> values     = new HashSet<String>();
                // Read again with an empty default, and an empty string is skipped. Splitting
                // "a;b;a" gives the set {a, b}. String.split drops trailing empty parts, so "a;b;"
                // also gives {a, b}, while "a;;b" keeps an empty id.
                String      listString = mConfigAccessor.get(propertyKey, "");
                if(listString.isEmpty())
                {
                  continue;
                }

                // We can have multiple objects. This is their id;
                String[] ids = listString.split(Pattern.quote(";"));
                Collections.addAll(values, ids);

                // Assign the property to the server
                mConfigObjectAccessor.setEntry(new ObjectId(ConfigType.server,
                                                            mProvisioning.getLocalServer().getId()),
                                               newAttribute,
                                               values);
              }
              else
              {
                // The legacy value "true" (history disabled) is stored as false. The cast unboxes
                // a Boolean; if the attribute's type were not Boolean, the resulting exception
                // would be caught and reported like any other.
                if(propertyKey.equals(KEY_DISABLE_CHAT_HISTORY))
                {
                  mConfigObjectAccessor.setEntry(new ObjectId(ConfigType.server,
                                                              mProvisioning.getLocalServer().getId()),
                                                 newAttribute,
                                                 !(boolean)attributeValue);
                }
                else
                {
                  // All other scalars go to the local server object exactly as converted: a
                  // Boolean, a Long or the raw string.
                  mConfigObjectAccessor.setEntry(new ObjectId(ConfigType.server,
                                                              mProvisioning.getLocalServer().getId()),
                                                 newAttribute,
                                                 attributeValue);
                }
              }
            }
            catch(Exception e)
            {
              // The error is labelled with the module that owns the key, and the loop goes on with
              // the remaining keys instead of aborting.
              mReportManager.doReport(mGenericReportBuilder.createReport(e, getModuleByPropertyKey(propertyKey)));
              // Keeps the marker unset so that the next start tries again; keys that succeeded are
              // then skipped by isSet.
              migrationWithoutErrors = false;
            }
          }
        }
        // Reached when every key was migrated or skipped without an exception.
        if(migrationWithoutErrors)
        {
          mZEConfig.setFromInstance(MIGRATION_KEY, STR_TRUE);
        }
      }
    }
    finally
    {
      // Runs whether or not the migration ran or failed, so notifications are never left paused by
      // this method.
      mConfigListenerManager.resumeNotifications();
    }

  }

  /**
   * Nothing to release: all work happens synchronously in start().
   */
  @Override
  public void stop()
  {
  }

  /**
   * Chooses the conversion by comparing getType() with Boolean.class and Long.class.
   * Boolean.valueOf never throws: "TRUE" gives true, while "yes" gives false. Long.valueOf throws
   * for "" or for a value out of range such as "9223372036854775808". Any other type gets the
   * legacy string unchanged.
   */
  private Object castToCorrectType(final Attribute    attribute,
                                   final String       legacyValue)
  {
    if(attribute.getType() == Boolean.class)
    {
      return Boolean.valueOf(legacyValue);
    }
    else if(attribute.getType() == Long.class)
    {
      return Long.valueOf(legacyValue);
    }
    else
    {
      return legacyValue;
    }
  }

  /**
   * The first list holding the key decides the module, and both chat lists map to TEAM. Every key
   * put in the map also appears in exactly one list, so the CONFIG fallback is only reached for
   * keys outside the map.
   */
  private ModuleName getModuleByPropertyKey(final String propertyKey)
  {
    if(adminPropertyKeys.contains(propertyKey))
    {
      return ModuleName.ADMIN;
    }
    else if(backupPropertyKeys.contains(propertyKey))
    {
      return ModuleName.BACKUP;
    }
    else if(chatPropertyKeys.contains(propertyKey))
    {
      return ModuleName.TEAM;
    }
    else if(corePropertyKeys.contains(propertyKey))
    {
      return ModuleName.CORE;
    }
    else if(mobilePropertyKeys.contains(propertyKey))
    {
      return ModuleName.MOBILE;
    }
    else if(powerstorePropertyKeys.contains(propertyKey))
    {
      return ModuleName.POWERSTORE;
    }
    else if(oldChatPropertyKeys.contains(propertyKey))
    {
      return ModuleName.TEAM;
    }
    else
    {
      return ModuleName.CONFIG;
    }
  }

  /**
   * Walks the attribute's hierarchy and stops at the first level that reports a value. Server
   * level checks the local server object and global level checks GLOBAL_ID; all other levels are
   * passed over. An empty hierarchy yields false, so the attribute counts as unset and is
   * migrated.
   */
  private boolean isSet(final Attribute attribute)
  {
    boolean alreadySet = false;
    Iterator<ConfigType> configTypeIterator = attribute.getHierarchy();
    while(!alreadySet && configTypeIterator.hasNext())
    {
      ConfigType configType = configTypeIterator.next();
      switch (configType)
      {
        case server:
          alreadySet = attribute.isSet(new ObjectId(configType,
                                                    mProvisioning.getLocalServer().getId()),
                                       mConfigObjectAccessor);
        break;
        case global:
          alreadySet = attribute.isSet(ObjectId.GLOBAL_ID,
                                       mConfigObjectAccessor);
        default:
          break;
      }
    }
    // True as soon as any checked level holds a value, which makes start() leave the attribute
    // alone.
    return alreadySet;
  }

}
