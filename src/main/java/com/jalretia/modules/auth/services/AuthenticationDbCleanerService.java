/*
 * Periodically cleans the authentication store on a cron schedule read from the local server's
 * config. Each run removes expired tokens, tokens of disabled credentials, the stored data of
 * accounts that provisioning no longer knows, audit logs older than the retention period and
 * expired trusted devices. start() loads the schedule and registers config listeners. A cron
 * change reschedules the operation, and a trusted-device expiration change starts a background
 * cleanup. stop() removes the schedule and the listeners.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.repository.AuditRepository;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.DateUtil;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.auth.repository.TrustedDeviceRepository;
import com.jalretia.modules.auth.repository.ZimbraAccountsRepository;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

@Singleton
public class AuthenticationDbCleanerService implements Service, CronOperation, ConfigListener<Object> {

  private final CronSchedulerService     mCronSchedulerService;
  private final Provisioning             mProvisioning;
  private final ServerConfig             serverConfig;
  /**
   * Stays null until refresh() runs; the scheduler reads it through getCronString().
   */
  private       String                   cronString;
  private final Clock                    mClock;
  private final ZimbraAccountsRepository mZimbraAccountsRepository;
  private final ZimbraAuthTokensRepository mTokenRepository;
  private final ICredentialRepository    mCredentialRepository;
  private final TrustedDeviceRepository  mTrustedDeviceRepository;
  private final AuditRepository          mAuditRepository;
  private final OtpRepository            mOtpRepository;
  private final ConfigListenerManager    configListenerManager;
  private final AttributeList            attributeList;
  private final ActivityManager          activityManager;
  /**
   * Identifier stored by setId() and returned by getId(); null until setId() is called.
   */
  private       String                   mId;

  @Inject
  public AuthenticationDbCleanerService(
      CronSchedulerService cronSchedulerService,
      ZimbraAccountsRepository zimbraAccountsRepository,
      ZimbraAuthTokensRepository tokenRepository,
      CredentialRepository credentialRepository,
      Provisioning provisioning,
      ConfigProvider configProvider,
      Clock clock,
      TrustedDeviceRepository trustedDeviceRepository,
      AuditRepository auditRepository,
      OtpRepository otpRepository,
      ConfigListenerManager configListenerManager,
      AttributeList attributeList,
      ActivityManager activityManager
  ) {
    mCronSchedulerService = cronSchedulerService;
    mZimbraAccountsRepository = zimbraAccountsRepository;
    mTokenRepository = tokenRepository;
    mCredentialRepository = credentialRepository;
    mProvisioning = provisioning;
    serverConfig = configProvider.getServerConfig();
    cronString = null;
    mClock = clock;
    mTrustedDeviceRepository = trustedDeviceRepository;
    mAuditRepository = auditRepository;
    mOtpRepository = otpRepository;
    this.configListenerManager = configListenerManager;
    this.attributeList = attributeList;
    this.activityManager = activityManager;
  }

  @Override
  public void start() {
    // Loads the current cron and schedules this operation before any listener is registered, so a
    // run never uses a null schedule because of a missed notification.
    refresh();
    configListenerManager.registerOnAttribute(
        this,
        Collections.singleton(attributeList.authTrustedDeviceExpiration)
    );

    // Scoped to the local server's own object, so only this server's cleaner cron is watched.
    configListenerManager.registerOnAttributeInstanceId(
        this,
        Collections.singleton(
            new AttributeInstanceId(
                new ObjectId(
                    ConfigType.server,
                    mProvisioning.getLocalServer().getId()
                ),
                attributeList.authDbCleanerCron
            )
        )
    );
  }

  /**
   * Re-reads the cron for the local server and passes this operation back to the scheduler, which
   * then picks up the new value through getCronString().
   */
  private void refresh() {
    cronString = serverConfig.getAuthDbCleanerCron(mProvisioning.getLocalServer());
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop() {
    // Unschedules first, so no new run starts after the listeners are gone.
    mCronSchedulerService.removeCronOperation(this);
    configListenerManager.unregister(this);
  }

  @Override
  public ModuleName getModule() {
    return ModuleName.AUTH;
  }

  @Override
  public String getName() {
    return "AuthCleanDb";
  }

  @Override
  public String getCronString() {
    return cronString;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public void setId(String id) {
    mId = id;
  }


  /**
   * Only a failed Try is logged, as a warning with its stack trace; success values are discarded.
   */
  private void logIfFailure(Try<?> tryStatement) {
    tryStatement.ifFailure(err -> ZELog.auth.warn(Utils.exceptionToString(err)));
  }

  /**
   * Turns a retention in days into a cutoff in epoch milliseconds. For example, now =
   * 1,000,000,000 ms with 2 days gives 1,000,000,000 − 172,800,000 = 827,200,000.
   */
  private void purge(long retentionDays, Function<Long, Try<?>> query) {
    logIfFailure(query.apply(mClock.now() - TimeUnit.DAYS.toMillis(retentionDays)));
  }

  /**
   * Most steps are wrapped in Try and only logged on failure, so a failing repository call does
   * not stop the steps after it.
   */
  @Override
  public void run() {
    // ** Removing expired tokens: **
    logIfFailure(mTokenRepository.removeExpiredTokens(DateUtil.asLocalDate(mClock.now())));

    // Removing tokens related to credentials that were disabled
    logIfFailure(mTokenRepository.removeTokensForDisabledCredentials());

    // ** Removing credentials without existing account: **
    logIfFailure(Try.of(mZimbraAccountsRepository::getZimbraAccounts).map(accounts -> {
      // If listing the stored account ids fails, the outer Try fails, the loop is skipped and the
      // failure is logged once.
      for (String accountId : accounts) {
        // check if the account still exists
        if (mProvisioning.getAccountById(accountId) == null) {
          // Each removal has its own Try, so for an orphaned account a failure in one repository
          // still lets the other three run.
          logIfFailure(Try.of(() -> mCredentialRepository.removeCredentialsByAccountId(accountId)));
          logIfFailure(mTokenRepository.removeTokensByUser(accountId));
          logIfFailure(Try.of(() -> mTrustedDeviceRepository.removeTrustedDeviceByAccountId(accountId)));
          logIfFailure(Try.of(() -> mOtpRepository.deleteOtpByUserId(accountId)));
        }
      }
      // map() needs a return value; only the success or failure of the whole loop matters.
      return null;
    }));

    // Purging old audit logs:
    final Server localServer = mProvisioning.getLocalServer();
    long         retentionDays   = serverConfig.getAuditLogRetentionDays(localServer);
    // Zero or a negative retention turns audit-log purging off.
    if (retentionDays > 0) {
      purge(retentionDays, ts -> Try.of(() -> mAuditRepository.purgeAuditLogBeforeTimestamp(ts)));
    }

    // Uses the same clock as the other steps and runs last, after the audit purge.
    mTrustedDeviceRepository.removeTrustedDeviceByExpiration(mClock.now());
  }

  @Override
  public void update(
      Attribute updated, Object newValue, Object oldValue
  ) {
    // Only a change to the cleaner cron reschedules; other attributes are ignored.
    if (updated.equals(attributeList.authDbCleanerCron)) {
      refresh();
    }
  }

  @Override
  public void update(
      AttributeInstanceId attributeInstanceId, Object newValue, Object oldValue
  ) {
    // Only trusted-device expiration changes trigger the cleanup below.
    if (!attributeInstanceId.getAttribute().equals(attributeList.authTrustedDeviceExpiration)) {
      return;
    }
    // The object id tells whether the expiration was changed globally or on one domain, whose id
    // it carries.
    ObjectId objectId = attributeInstanceId.getObjectId();

    // Cleaning should happen only if no previous value was set
    if ((Long) oldValue != 0) {
      // Reached only when the previous value was zero. The cast above needs oldValue to be a
      // non-null Long.
      return;
    }
    // The account scan can be long, so it runs as a named background activity and the listener
    // returns right away.
    activityManager.addActivity(
        () -> {
          Try<Boolean> cleanTrustedDevice = Try.of(() -> {
            // Find accounts to which to apply the new trusted device expiration period
            Set<String> accounts;
            if (objectId.getConfigType() == ConfigType.global) {
              // A global change passes an empty account set to the repository.
              accounts = Collections.emptySet();
            } else {
              accounts = new HashSet<>();
              // Visits every local account and keeps the ids whose domain id matches the changed
              // object. For example, a change on domain D collects only the accounts of D.
              mProvisioning.visitAllLocalAccountsNoDefaults(object -> {
                Account account = (Account) object;

                // if the account belongs to the domain
                if (account.getDomainId().equals(objectId.getId())) {
                  accounts.add(account.getId());
                }
              });
            }

            // Remove the trusted devices of the accounts that don't have an expiration set
            return mTrustedDeviceRepository.removeTrustedDeviceWithNoExpiration(accounts);

          });

          // On failure only a warning is logged; the Boolean result is not used.
          if (cleanTrustedDevice.isFailure()) {
            ZELog.auth.warn(ZEUtils.exceptionToString(cleanTrustedDevice.getErrorOrThrow()));
          }


        },
        "trusted-device-remove-after-listener"
    );
  }
}
