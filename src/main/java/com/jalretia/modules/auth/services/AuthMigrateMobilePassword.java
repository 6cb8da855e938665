/*
 * Registers a mobile password migration that runs only when the server config marks it as required
 * for the local server. It then gives the ActivityManager an activity that walks every mailbox id
 * and skips mailboxes that fail to load or whose account is not on the local server. For each
 * remaining mailbox it copies the account's mobile passwords into the credential repository as
 * EAS-only credentials, then clears the old list. Once the loop ends it clears the
 * migration-required flag, so later starts return early.
 */
package com.jalretia.modules.auth.services;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.repository.BackupNotifyCredentialRepository;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.config.AccountConfigSetter;
import com.jalretia.modules.core.config.AccountConfigSetterProvider;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class AuthMigrateMobilePassword implements Service
{
  private final ActivityManager mActivityManager;
  private final AccountConfigSetterProvider mAccountConfigProvider;
  private final MailboxManager mMailboxManager;
  private final Provisioning mProvisioning;
  private final BackupNotifyCredentialRepository mBackupNotifyCredentialRepository;
  private final ConfigProvider mConfigProvider;

  @Inject
  public AuthMigrateMobilePassword(
    ActivityManager activityManager,
    AccountConfigSetterProvider accountConfigProvider,
    MailboxManager mailboxManager,
    Provisioning provisioning,
    BackupNotifyCredentialRepository backupNotifyCredentialRepository, ConfigProvider configProvider
  )
  {
    mActivityManager = activityManager;
    mAccountConfigProvider = accountConfigProvider;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mBackupNotifyCredentialRepository = backupNotifyCredentialRepository;
    mConfigProvider = configProvider;
  }

  @Override
  public void start()
  {
    // The flag is checked once per start; when it is false nothing is handed to the
    // ActivityManager.
    if( !mConfigProvider.getServerConfig().isMobilePasswordMigrationRequired(mProvisioning.getLocalServer()) )
    {
      return;
    }

    // The lambda is the whole migration, registered under the same name used for the log
    // operation.
    mActivityManager.addActivity(() -> {
      // Begun here and ended in the outer finally, so every log line written during the run
      // carries the auth module and operation name, even when the run exits by exception.
      CurrentZeLogContext.begin()
                         .setOperationModuleName(ModuleName.AUTH.getCommercialName())
                         .setOperationName("Migrate Mobile Passwords")
                         .freeze();
      try
      {

        ZELog.auth.info("Mobile passwords migration started");
        for( int mailboxId : mMailboxManager.getMailboxIds() )
        {
          Account account;
          Mailbox mbox;
          // Any failure to load the mailbox or its account, and any account homed on another
          // server, skips the mailbox silently, so each server migrates only the accounts it
          // hosts.
          try
          {
            mbox = mMailboxManager.getMailboxById(mailboxId);
            account = mbox.getAccount();

            if( !mProvisioning.onLocalServer(account) )
            {
              continue;
            }
          }
          catch( Exception ignored )
          {
            continue;
          }

          // Starts as null so the finally block can tell whether a config setter was obtained and
          // must be closed.
          AccountConfigSetter accountConfig = null;

          try
          {
            accountConfig = mAccountConfigProvider.get(mbox);
            // Each old mobile password becomes a Credential that keeps its password, label, id and
            // generated flag, is limited to the EAS service and is stamped with the current time.
            // getOrThrow turns a failed repository result into an exception, which skips the unset
            // below.
            mBackupNotifyCredentialRepository.addCredentials(mbox.getAccountId(),
                                                             accountConfig.getMobilePasswords()
                                                                          .stream()
                                                                          .map(
                                                                            credential -> new Credential(
                                                                              credential.getPassword(),
                                                                              Optional.of(credential.getLabel()),
                                                                              new Credential.Id(credential.getId()),
                                                                              true,
                                                                              Collections.singleton(
                                                                                Credential.Service.EAS
                                                                              ),
                                                                              credential.getPasswordGenerated(),
                                                                              System.currentTimeMillis(),
                                                                              Optional.empty()
                                                                            ))
                                                                          .collect(Collectors.toList())
            ).getOrThrow();
            // Reached only after the repository write succeeded, so a failed copy leaves the old
            // password list in place.
            accountConfig.unsetMobilePasswordList();
          }
          catch( Exception e )
          {
            // A failure for one mailbox is logged and the loop continues with the next; the flag
            // below is still cleared.
            ZELog.auth.err(Utils.exceptionToString(e));
          }
          finally
          {
            // The setter is closed whenever one was obtained, whether the copy succeeded or not; a
            // ZxError from close is ignored.
            if( accountConfig != null )
            {
              try
              {
                accountConfig.close();
              }
              catch( ZxError ignored )
              {
              }
            }
          }
        }
        // Runs after every mailbox id has been visited, so the next start returns at the config
        // check.
        mConfigProvider.getServerConfig().requireMobilePasswordMigration(mProvisioning.getLocalServer(), false);
        ZELog.auth.info("Mobile passwords migration complete");
      }
      catch( InvalidValueForAttributeError invalidValueForAttributeError )
      {
        ZELog.auth.warn(Utils.exceptionToString(invalidValueForAttributeError));
      }
      finally
      {
        CurrentZeLogContext.end();
      }
    }, "Migrate Mobile Passwords");
  }

  @Override
  public void stop()
  {

  }
}
