package com.jalretia.modules.core.config;

import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Mailbox;

/**
 * Writes an account config kept elsewhere (a backup) into a mailbox: each setting it holds
 * replaces the mailbox's one when overwrite is set, and is only added where the mailbox has none
 * otherwise.
 */
public class AccountConfigMigrator
{
  private final Mailbox    mMailbox;
  private final JSONObject mOriginalConfig;

  public AccountConfigMigrator(Mailbox mailbox, JSONObject originalConfig)
  {
    mMailbox = mailbox;
    mOriginalConfig = originalConfig;
  }

  public void migrate(boolean overwrite)
  {
    JSONObject config = new AccountConfig(mMailbox).dumpJSON();
    for (String key : mOriginalConfig.keySet())
    {
      if (overwrite || !config.has(key))
      {
        config.put(key, mOriginalConfig.get(key));
      }
    }
    mMailbox.rawSetConfig(AccountConfig.sSECTION, config.isEmpty() ? null : config.toString());
  }
}
