/*
 * Hands out a new AccountConfigSetter on each call, so each one reads the mailbox config afresh.
 */
package com.jalretia.modules.core.config;

import com.google.inject.Singleton;

import org.openzal.zal.Mailbox;

@Singleton
public class AccountConfigSetterProvider
{
  public AccountConfigSetter get(Mailbox mailbox)
  {
    return new AccountConfigSetter(mailbox);
  }
}
