/*
 * Lists the notification groups, each carrying the display label that toString returns, and maps
 * module names to the group used for their notifications. The map is filled once in the static
 * block, and fromModule only reads it.
 */
package com.jalretia.lib.notification;

import com.jalretia.lib.ModuleName;
import com.jalretia.utils.PackageVendor;

import java.util.HashMap;
import java.util.Map;

public enum NotificationGroup
{
  AUTH("ZxAuth"),
  CORE("ZxCore"),
  ADMIN("ZxAdmin"),
  BACKUP("ZxBackup"),
  MOBILE("ZxMobile"),
  POWERSTORE("ZxPowerstore"),
  CHAT("ZxChat"),
  LICENSE("License"),
  CONFIG("ZxConfig"),
  DRIVE("ZxDrive"),
  HA( "ZxHa" ),
  /**
   * This label is computed from the vendor's commercial name when the enum is first initialized,
   * so PackageVendor.sInstance must be usable by then.
   */
  JALRETIA_UPDATE(PackageVendor.sInstance.getCommercialName()+" Update"),
  JAVA_MEMORY_SETTINGS("Java Memory Settings"),
  TRIAL("Trial");

  private final String mGroup;

  private NotificationGroup(String group)
  {
    mGroup = group;
  }

  @Override
  public String toString()
  {
    return mGroup;
  }

  private static Map<ModuleName, NotificationGroup> moduleToGroup;

  static
  {
    moduleToGroup = new HashMap<ModuleName, NotificationGroup>(6);
    moduleToGroup.put(ModuleName.CORE, CORE);
    moduleToGroup.put(ModuleName.BACKUP, BACKUP);
    moduleToGroup.put(ModuleName.MOBILE, MOBILE);
    moduleToGroup.put(ModuleName.ADMIN, ADMIN);
    moduleToGroup.put(ModuleName.TEAM, CHAT);
    moduleToGroup.put(ModuleName.POWERSTORE, POWERSTORE);
    moduleToGroup.put(ModuleName.SPROXYD, POWERSTORE);
    moduleToGroup.put(ModuleName.CONFIG, CONFIG);
    moduleToGroup.put(ModuleName.DRIVE, DRIVE);
    moduleToGroup.put(ModuleName.HA, HA);
  }

  /**
   * Throws for any module not in the map, including null; POWERSTORE and SPROXYD both yield
   * POWERSTORE, and no module yields LICENSE, JALRETIA_UPDATE, JAVA_MEMORY_SETTINGS or TRIAL.
   */
  public static NotificationGroup fromModule(ModuleName module)
  {
    if (!moduleToGroup.containsKey(module))
    {
      throw new RuntimeException("invalid module " + module);
    }
    return moduleToGroup.get(module);
  }


}
