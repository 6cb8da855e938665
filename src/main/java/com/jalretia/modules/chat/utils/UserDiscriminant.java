package com.jalretia.modules.chat.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.provisioning.AccountConfig;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Tells chat users from the other addresses a list may hold: only an existing ordinary account
 * chats, not a distribution list, a resource or a system account.
 */
@Singleton
public class UserDiscriminant
{
  private final Provisioning  mProvisioning;
  private final AccountConfig mAccountConfig;

  @Inject
  public UserDiscriminant(Provisioning provisioning, AccountConfig accountConfig)
  {
    mProvisioning = provisioning;
    mAccountConfig = accountConfig;
  }

  public boolean isUser(String address)
  {
    Account account = mProvisioning.getAccountByName(address);
    return account != null && mAccountConfig.isGenericChatEnabled(account);
  }
}
