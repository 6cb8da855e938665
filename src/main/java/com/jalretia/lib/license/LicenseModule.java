package com.jalretia.lib.license;

import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.quantity.LicensedUsers;

import java.util.Collections;
import java.util.Map;

/**
 * One module of a license and the accounts it covers. A free module is usable whatever the
 * license says about the others.
 */
public class LicenseModule
{
  private final String mModuleName;
  protected final LicensedUsers mLicensedUsers;
  private final boolean mFreeModule;

  public LicenseModule(String moduleName, LicensedUsers licensedUsers, boolean freeModule)
  {
    mModuleName = moduleName;
    mLicensedUsers = licensedUsers;
    mFreeModule = freeModule;
  }

  public String getModuleName()
  {
    return mModuleName;
  }

  public LicensedUsers getLicensedUsers()
  {
    return mLicensedUsers;
  }

  public boolean isFreeModule()
  {
    return mFreeModule;
  }

  /**
   * False when the module's accounts are counted on the whole server; modules that count their
   * own accounts answer true.
   */
  public boolean isIndipendentQuantity()
  {
    return false;
  }

  /**
   * A free module always is; any other covers the server's account count.
   */
  public boolean isAccountCountWithinLimits(int accountCount, License globalLicense)
  {
    return mFreeModule || mLicensedUsers.areUsersLicensed(accountCount);
  }

  /**
   * Features a license grants a module beyond its users, such as "meeting_rooms_features".
   */
  public Map<String, Boolean> getExtraFeatures()
  {
    return Collections.emptyMap();
  }
}
