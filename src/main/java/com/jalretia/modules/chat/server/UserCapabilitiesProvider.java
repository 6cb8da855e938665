/*
 * Builds a container of capability flags for an address; the only flag set is whether team chat is
 * enabled and licensed for the account.
 */
package com.jalretia.modules.chat.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventUserCapabilities;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * What a user's clients can do, as told to the user's buddies.
 */
@Singleton
public class UserCapabilitiesProvider
{
  private final Provisioning  mProvisioning;
  private final AccountConfig mAccountConfig;

  @Inject
  public UserCapabilitiesProvider(Provisioning provisioning, AccountConfig accountConfig)
  {
    mProvisioning = provisioning;
    mAccountConfig = accountConfig;
  }

  public Container getCapabilities(SpecificAddress address)
  {
    Container capabilities = new ContainerImpl();
    // The account is looked up by the bare address, so any resource is ignored; a name with no
    // account gives null.
    Account account = mProvisioning.getAccountByName(address.withoutResource().toString());
    // A missing account yields false rather than a failure, so unknown addresses still get a
    // container.
    capabilities.putBoolean(
      EventUserCapabilities.TEAM_CHAT_ENABLED,
      account != null && mAccountConfig.isTeamChatEnabledAndLicensed(account)
    );
    return capabilities;
  }
}
