package com.jalretia.lib.license.licenses;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;

import java.util.Map;

/**
 * The chat module: its licensed users are checked against the accounts enabled for chat, and the
 * license can grant it extra features.
 */
public class TeamChatLicensedModule extends LicenseModule
{
  private final CountTeamChatEnabledUsers mCountTeamChatEnabledUsers;
  private final Map<String, Boolean> mExtraFeatures;

  public TeamChatLicensedModule(
      ModuleName key,
      LicensedUsers users,
      boolean freeModule,
      CountTeamChatEnabledUsers countTeamChatEnabledUsers,
      Map<String, Boolean> extraFeatures
  )
  {
    super(key.getModuleName(), users, freeModule);
    mCountTeamChatEnabledUsers = countTeamChatEnabledUsers;
    mExtraFeatures = extraFeatures;
  }

  @Override
  public boolean isIndipendentQuantity()
  {
    return true;
  }

  /**
   * Both arguments are ignored: the chat-enabled accounts are checked instead.
   */
  @Override
  public boolean isAccountCountWithinLimits(int accountCount, License globalLicense)
  {
    return mLicensedUsers.areUsersLicensed(mCountTeamChatEnabledUsers.getCount());
  }

  @Override
  public Map<String, Boolean> getExtraFeatures()
  {
    return mExtraFeatures;
  }
}
