/*
 * Lists the known modules, each with an internal name, three commercial names and two command
 * names. The commercial and command names a constant reports depend on PackageVendor's checks at
 * call time. fromString maps input back to a constant by matching the internal name or the
 * currently active commercial name.
 */
package com.jalretia.lib;

import com.jalretia.utils.PackageVendor;

import javax.annotation.Nonnull;

public enum ModuleName
{
  CORE("ZxCore", "Jalretia Core", "Core", "Core", "core"),
  CONFIG("ZxConfig", "Jalretia Config", "Config", "Config", "config"),
  UPDATE("ZxUpdate", "Jalretia Update", "Update", "Update", "update"),
  BACKUP("ZxBackup", "Jalretia Backup", "Zimbra Backup Plus", "Backup", "backup"),
  MOBILE("ZxMobile", "Jalretia Mobile", "Zimbra Mobile Plus", "Mobile", "mobile"),
  ADMIN("ZxAdmin", "Jalretia Admin", "Zimbra Admin Plus", "Admin", "admin"),
  /**
   * TEAM and CHAT share the internal name ZxChat, so both print the same, and fromString("zxchat")
   * always returns TEAM, the first match in declaration order.
   */
  TEAM("ZxChat", "Jalretia Team", "Zimbra Connect", "Connect", "team", "connect"),
  CHAT("ZxChat", "Jalretia Chat", "Zimbra Talk", "Talk", "chat", "talk"),
  POWERSTORE("ZxPowerstore", "Jalretia Powerstore", "Zimbra HSM Plus", "HSM", "powerstore", "hsm"),
  DOCS("ZxDocs", "Jalretia Docs", "Zimbra Docs", "Zimbra Docs", "docs"),
  DRIVE("ZxDrive", "Jalretia Drive", "Zimbra Drive", "Drive", "drive"),
  LAST_STARTING("LastStarting", "Last Starting", "Last Starting", "Last Starting", "last starting"),
  HA("ZxHA", "Jalretia HA", "", "HA", "ha"),
  AUTH("ZxAuth", "Jalretia Auth", "Zimbra Auth", "Auth", "auth"),
  SPROXYD("SproxyD", "SproxyD", "SproxyD", "SproxyD", "SproxyD")
  ;

  private final String mModuleName;
  private final String mJalretiaCommercialName;
  private final String mZimbraSuitePlusCommercialName;
  private final String mNetworkCommercialName;
  private final String mJalretiaModuleCommandName;
  private final String mZimbraModuleCommandName;

  /**
   * Five-argument form for modules whose command name is the same for every vendor; it passes that
   * one name to both command-name fields.
   */
  ModuleName(
    String moduleName,
    String jalretiaCommercialName,
    String zimbraSuitePlusCommercialName,
    String networkCommercialName,
    String moduleCommandName)
  {
    this(
      moduleName,
      jalretiaCommercialName,
      zimbraSuitePlusCommercialName,
      networkCommercialName,
      moduleCommandName,
      moduleCommandName
    );
  }

  ModuleName(
    String moduleName,
    String jalretiaCommercialName,
    String zimbraSuitePlusCommercialName,
    String networkCommercialName,
    String jalretiaModuleCommandName,
    String zimbraModuleCommandName)
  {
    mModuleName = moduleName;
    mJalretiaCommercialName = jalretiaCommercialName;
    mZimbraSuitePlusCommercialName = zimbraSuitePlusCommercialName;
    mNetworkCommercialName = networkCommercialName;
    mJalretiaModuleCommandName = jalretiaModuleCommandName;
    mZimbraModuleCommandName = zimbraModuleCommandName;
  }

  public static ModuleName fromString(@Nonnull String name)
  {
    final String lowerCaseName = name.toLowerCase();
    for (ModuleName moduleName : values()) {
      // Matching is case-insensitive and checks, for each constant in declaration order, the
      // internal name and then the active commercial name; command names are not matched. For
      // example, "zxbackup" always gives BACKUP, but "backup" matches it only while the
      // network-edition name "Backup" is active.
      if (moduleName.toString().toLowerCase().equals(lowerCaseName)) {
        return moduleName;
      }
      if (moduleName.getCommercialName().toLowerCase().equals(lowerCaseName)) {
        return moduleName;
      }
    }
    // Unknown names fail with an unchecked exception rather than returning null.
    throw new RuntimeException("Invalid module name: " + name);
  }

  @Override
  public String toString()
  {
    return mModuleName;
  }

  public String getCommercialName()
  {
    // The suite-plus check wins over the network-edition check; otherwise the default commercial
    // name is returned.
    if (PackageVendor.sInstance.isZimbraSuitePlus()) {
      return mZimbraSuitePlusCommercialName;
    }
    if (PackageVendor.sInstance.isNetworkEdition()) {
      return mNetworkCommercialName;
    }
    return mJalretiaCommercialName;
  }

  public String getModuleCommandName()
  {
    if (PackageVendor.sInstance.isSoldByZimbra()) {
      return mZimbraModuleCommandName;
    }
    return mJalretiaModuleCommandName;
  }

  public String getModuleName()
  {
    return mModuleName;
  }
}
