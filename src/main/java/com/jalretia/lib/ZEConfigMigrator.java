/*
 * Rewrites a string configuration map so that values stored under retired key names move to their
 * current names. The constructor copies the caller's map, and migrate() runs every rename step in
 * a fixed order on that copy and then returns it. Each step follows one rule: when the retired key
 * is present, its value is copied to the current key only if that key is still absent, and then
 * the retired key is removed. A value already stored under the current name therefore always wins,
 * and a second call finds no retired keys left and changes nothing.
 */
package com.jalretia.lib;

import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.Map;

public class ZEConfigMigrator
{
  public static final String OLDER_ZXCHAT_ENABLED_KEY = "ZxChat_Enabled";
  public static final String OLD_ZXCHAT_ENABLED_KEY = "ZxChat_ModuleEnabled";
  public static final String OLD_ZXADMIN_ENABLED_KEY = "ZxAdmin_ModuleEnabled";
  public static final String OLD_ZXPOWERSTORE_ENABLED_KEY = "ZxPowerstore_ModuleEnabled";
  public static final String OLD_ZXMOBILE_ENABLED_KEY = "ZxMobile_Module";
  public static final String OLD_ZXBACKUP_ENABLED_KEY = "ZxBackup_ModuleEnabled";
  public static final String OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA =
      "ZxCore_AllowRemoteDebuggingOfSensitiveData";
  public static final String OLD_KEY_SYNC_START_TIME = "ZxBackup_FullScanStartTime";
  public static final String OLD_KEY_PURGE_SCAN_START_DAY = "ZxBackup_FullScanPurgeWeekDay";
  public static final String OLD_KEY_DO_SYNC_ON_STARTUP = "ZxBackup_DoFullScanOnStartup";
  public static final String OLD_KEY_SCAN_SCHEDULING = "ZxBackup_FullScanSchedulingEnabled";
  public static final String OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED =
      "ZxMobile_ProvisioningEnabled";
  /**
   * Private working copy that every step edits in place and that migrate() returns.
   */
  private final HashMap<String,String> mMap;

  public ZEConfigMigrator(Map<String,String> map)
  {
    // Copying keeps the caller's map unchanged, because the map that is returned is this copy and
    // not the argument.
    mMap = new HashMap<String,String>(map);
  }

  /**
   * Order matters where two retired keys share one target: both chat keys map to
   * ZxChat_ModuleEnabledAtStartup, and the older key runs first. For {ZxChat_Enabled=true,
   * ZxChat_ModuleEnabled=false}, the first step stores true and the second finds the target
   * present, so the result is {ZxChat_ModuleEnabledAtStartup=true}. Each step catches its own
   * exceptions, so a failing step still lets the later ones run.
   */
  public HashMap<String,String> migrate()
  {
    migrateOlderZxChatEnabledKey();
    migrateZxChatEnabledKey();
    migrateZxAdminEnabledKey();
    migrateZxMobileEnabledKey();
    migrateZxPowerstoreEnabledKey();
    migrateZxBackupEnabledKey();
    migrateCoreSendFullErrorReport();
    migrateZxBackupFullScanKeys();
    migrateZxMobileProvisioning();
    return mMap;
  }

  /**
   * Four renames share a single try, so an exception in one skips the renames after it, while the
   * earlier ones stay applied.
   */
  private void migrateZxBackupFullScanKeys()
  {
    try
    {
      if(mMap.containsKey(OLD_KEY_PURGE_SCAN_START_DAY))
      {
        // containsKey, not the value, decides whether a step runs, so a null stored under a
        // retired key is carried over as null.
        String value = mMap.get(OLD_KEY_PURGE_SCAN_START_DAY);
        // If the current key already exists it is kept, and the retired key is still removed
        // below, so its value is discarded.
        if(!mMap.containsKey("ZxBackup_PurgeWeekDay"))
        {
          mMap.put("ZxBackup_PurgeWeekDay", value);
        }
        mMap.remove(OLD_KEY_PURGE_SCAN_START_DAY);
      }

      if(mMap.containsKey(OLD_KEY_DO_SYNC_ON_STARTUP))
      {
        String value = mMap.get(OLD_KEY_DO_SYNC_ON_STARTUP);
        if(!mMap.containsKey("ZxBackup_DoSmartScanOnStartup"))
        {
          mMap.put("ZxBackup_DoSmartScanOnStartup", value);
        }
        mMap.remove(OLD_KEY_DO_SYNC_ON_STARTUP);
      }

      if(mMap.containsKey(OLD_KEY_SCAN_SCHEDULING))
      {
        String value = mMap.get(OLD_KEY_SCAN_SCHEDULING);
        if(!mMap.containsKey("ZxBackup_SmartScanSchedulingEnabled"))
        {
          mMap.put("ZxBackup_SmartScanSchedulingEnabled", value);
        }
        mMap.remove(OLD_KEY_SCAN_SCHEDULING);
      }

      if(mMap.containsKey(OLD_KEY_SYNC_START_TIME))
      {
        String value = mMap.get(OLD_KEY_SYNC_START_TIME);
        if(!mMap.containsKey("ZxBackup_SmartScanStartTime"))
        {
          mMap.put("ZxBackup_SmartScanStartTime", value);
        }
        mMap.remove(OLD_KEY_SYNC_START_TIME);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate Backup FullScan configuration...");
    }
  }

  private void migrateCoreSendFullErrorReport()
  {
    try
    {
      if(mMap.containsKey(OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA))
      {
        String value = mMap.get(OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA);
        if(!mMap.containsKey("ZxCore_SendFullErrorReports"))
        {
          mMap.put("ZxCore_SendFullErrorReports", value);
        }
        mMap.remove(OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate Core full error report configuration...");
    }
  }

  /**
   * Runs before migrateZxChatEnabledKey, so this key's value takes the shared target when both
   * retired chat keys are present.
   */
  private void migrateOlderZxChatEnabledKey()
  {
    try
    {
      if(mMap.containsKey(OLDER_ZXCHAT_ENABLED_KEY))
      {
        String value = mMap.get(OLDER_ZXCHAT_ENABLED_KEY);
        if(!mMap.containsKey("ZxChat_ModuleEnabledAtStartup"))
        {
          mMap.put("ZxChat_ModuleEnabledAtStartup", value);
        }
        mMap.remove(OLDER_ZXCHAT_ENABLED_KEY);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate older ZxChat module enabled configuration...");
    }
  }

  /**
   * If the target is already filled, either by the config itself or by the older chat step, this
   * step only removes its retired key.
   */
  private void migrateZxChatEnabledKey()
  {
    try
    {
      if(mMap.containsKey(OLD_ZXCHAT_ENABLED_KEY))
      {
        String value = mMap.get(OLD_ZXCHAT_ENABLED_KEY);
        if(!mMap.containsKey("ZxChat_ModuleEnabledAtStartup"))
        {
          mMap.put("ZxChat_ModuleEnabledAtStartup", value);
        }
        mMap.remove(OLD_ZXCHAT_ENABLED_KEY);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate ZxChat module enabled configuration...");
    }
  }

  private void migrateZxAdminEnabledKey()
  {
    try
    {
      if(mMap.containsKey(OLD_ZXADMIN_ENABLED_KEY))
      {
        String value = mMap.get(OLD_ZXADMIN_ENABLED_KEY);
        if(!mMap.containsKey("ZxAdmin_ModuleEnabledAtStartup"))
        {
          mMap.put("ZxAdmin_ModuleEnabledAtStartup", value);
        }
        mMap.remove(OLD_ZXADMIN_ENABLED_KEY);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate "+ ModuleName.ADMIN.getCommercialName()+" module enabled configuration...");
    }
  }

  private void migrateZxPowerstoreEnabledKey()
  {
    try
    {
      if(mMap.containsKey(OLD_ZXPOWERSTORE_ENABLED_KEY))
      {
        String value = mMap.get(OLD_ZXPOWERSTORE_ENABLED_KEY);
        if(!mMap.containsKey("ZxPowerstore_ModuleEnabledAtStartup"))
        {
          mMap.put("ZxPowerstore_ModuleEnabledAtStartup", value);
        }
        mMap.remove(OLD_ZXPOWERSTORE_ENABLED_KEY);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate "+ModuleName.POWERSTORE.getCommercialName()+" module enabled configuration...");
    }
  }

  /**
   * This retired key has no Enabled suffix, unlike the others, but it follows the same
   * keep-existing-then-remove rule.
   */
  private void migrateZxMobileEnabledKey()
  {
    try
    {
      if(mMap.containsKey(OLD_ZXMOBILE_ENABLED_KEY))
      {
        String value = mMap.get(OLD_ZXMOBILE_ENABLED_KEY);
        if(!mMap.containsKey("ZxMobile_ModuleEnabledAtStartup"))
        {
          mMap.put("ZxMobile_ModuleEnabledAtStartup", value);
        }
        mMap.remove(OLD_ZXMOBILE_ENABLED_KEY);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate mobile enabled configuration.");
    }
  }

  private void migrateZxBackupEnabledKey()
  {
    try
    {
      if(mMap.containsKey(OLD_ZXBACKUP_ENABLED_KEY))
      {
        String value = mMap.get(OLD_ZXBACKUP_ENABLED_KEY);
        if(!mMap.containsKey("ZxBackup_ModuleEnabledAtStartup"))
        {
          mMap.put("ZxBackup_ModuleEnabledAtStartup", value);
        }
        mMap.remove(OLD_ZXBACKUP_ENABLED_KEY);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate backup enabled configuration.");
    }
  }

  /**
   * Touches no key that another step reads or writes, so its place in the order does not change
   * the result.
   */
  private void migrateZxMobileProvisioning()
  {
    try
    {
      if(mMap.containsKey(OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED))
      {
        String value = mMap.get(OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED);
        if(!mMap.containsKey("ZxMobile_DeviceManagementEnabled"))
        {
          mMap.put("ZxMobile_DeviceManagementEnabled", value);
        }
        mMap.remove(OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED);
      }
    }
    catch(Exception ex)
    {
      ZELog.core.warn("Unable to migrate mobile device management configuration");
    }
  }
}
