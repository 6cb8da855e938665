/*
 * Decides whether the team zimlets are enabled, both server-wide and for a single account. Both
 * checks consider only the names in sTeamZimletNames. For an account, the status of the first
 * matching available zimlet selects a rule. That rule combines the user's hidden or preferred
 * zimlet lists with the AccountConfig licence check.
 */
package com.jalretia.lib;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.jalretia.lib.provisioning.AccountConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.extension.ConfigZimletStatus;

public class TeamInspector
{

  @Inject
  public TeamInspector(Provisioning provisioning, AccountConfig accountConfig)
  {
    this.mProvisioning = provisioning;
    this.mAccountConfig = accountConfig;
  }

  public boolean isTeamZimletEnabled()
  {
    // AtomicBoolean lets the lambda record a result, since a lambda cannot assign a local
    // variable. True if any listed zimlet has the attribute exactly "TRUE".
    AtomicBoolean teamZimletEnabled = new AtomicBoolean(false);

    sTeamZimletNames.stream().forEach(zimletName -> {
      try
      {
        Zimlet teamZimlet = this.mProvisioning.getZimlet(zimletName);
        if ( teamZimlet.getAttr("zimbraZimletEnabled").equals("TRUE") )
        {
          teamZimletEnabled.set(true);
        }
      }
      catch (ZimbraException e)
      {
      }
    });

    return teamZimletEnabled.get();
  }

  public boolean isTeamEnabledForUser(String accountId)
  {
    Account account = mProvisioning.getAccountById(accountId);
    if ( account == null )
    {
      return false;
    }

    List<Map.Entry<String, ConfigZimletStatus>> userAvailableTeamZimlets = account
            .getUserAvailableZimlets().entrySet().stream()
            .filter(entry -> sTeamZimletNames.contains(entry.getKey()))
            .collect(Collectors.toList());

    Set<String> userPrefHiddenTeamZimlets = account
            .getUserPrefHiddenZimlets().stream()
            .filter(sTeamZimletNames::contains)
            .collect(Collectors.toSet());

    Set<String> userPrefTeamZimlets = account
            .getUserPrefZimlets().stream()
            .filter(sTeamZimletNames::contains)
            .collect(Collectors.toSet());

    // Only the first matching entry decides the result. A status other than the three cases falls
    // through to false. For example, take an available "com_jalretia_team_modern" set to Enabled
    // while the user hides "com_jalretia_team_classic". The hidden set then has size 1, so the
    // result is false even though the hidden zimlet is a different one.
    if ( userAvailableTeamZimlets.size() != 0 )
    {
      switch ( userAvailableTeamZimlets.get(0).getValue() )
      {
        case Mandatory:
          return mAccountConfig.isTeamChatEnabledAndLicensed(account);
        case Enabled:
          return userPrefHiddenTeamZimlets.size() == 0 && mAccountConfig.isTeamChatEnabledAndLicensed(account);
        case Disabled:
          return userPrefTeamZimlets.size() != 0 && mAccountConfig.isTeamChatEnabledAndLicensed(account);
      }
    }

    return false;
  }

  private final Provisioning mProvisioning;
  private final AccountConfig mAccountConfig;

  /**
   * Names are matched exactly. Both methods use this set to pick out team zimlets.
   */
  private static final Set<String> sTeamZimletNames = Sets.newHashSet(
          "com_jalretia_team_modern",
          "com_jalretia_team_classic",
          "com_jalretia_team_classic_staging",
          "com_zimbra_connect_modern",
          "com_zimbra_connect_classic",
          "com_zimbra_connect_classic_staging"
  );

}
