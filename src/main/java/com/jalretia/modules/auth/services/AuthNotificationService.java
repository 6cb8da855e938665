/*
 * Checks for domains missing a public service hostname and sends one notification about them, at
 * most once a day across the cluster. start schedules notifyIncompleteDomains with the
 * ActivityManager using a five-minute value. Each run takes a cluster lock, checks the last
 * notification time stored in global config, records the new time, and collects domains that
 * DomainsValidator flags. The domains checked are either every domain or only those with a
 * per-domain setting entry, chosen by a global switch. The collected list and the total count go
 * to computeNotification, and a present result is passed to the notifier.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.CurrentLogContext;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.services.validators.DomainsValidator;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@Singleton
public class AuthNotificationService implements Service
{

  /**
   * Caps the list passed on, not the count. With 1500 invalid domains the list holds 1000, the
   * count is 1500 and the complete-list argument is false.
   */
  private static final int MAX_INVALID_DOMAINS = 1000;
  private final ClusterServiceAccessor clusterServiceAccessor;
  private final AttributeList attributeList;
  private final GlobalConfig globalConfig;
  private final DomainConfig domainConfig;
  private final ZENotifier notifier;
  private final DomainsValidator domainsValidator;
  private final Provisioning provisioning;
  private final Clock clock;
  private final ActivityManager activityManager;

  @Inject
  public AuthNotificationService(
    final ClusterServiceAccessor clusterServiceAccessor,
    final AttributeList attributeList,
    final ConfigProvider configProvider,
    final ZENotifier notifier,
    final DomainsValidator domainsValidator,
    final Provisioning provisioning,
    final Clock clock,
    final ActivityManager activityManager
  )
  {
    this.clusterServiceAccessor = clusterServiceAccessor;
    this.attributeList = attributeList;
    this.globalConfig = configProvider.getGlobalConfig();
    this.domainConfig = configProvider.getDomainConfig();
    this.notifier = notifier;
    this.domainsValidator = domainsValidator;
    this.provisioning = provisioning;
    this.clock = clock;
    this.activityManager = activityManager;
  }

  @Override
  public void start() throws ServiceStartException
  {
    this.activityManager.scheduleActivity(
      this::notifyIncompleteDomains,
      TimeUnit.MINUTES.toMillis(5),
      "Auth Notification Service"
    );
  }

  @Override
  public void stop()
  {
  }

  private void notifyIncompleteDomains()
  {
    // Captured once so the same log context that is begun here is ended in the finally block.
    final CurrentLogContext.StackedLogContext current = CurrentZeLogContext.current();

    // The lock key is the global instance id of the last-notification attribute, so every server
    // competes for the same key.
    final String keyLock = this.attributeList.authLastPublicHostnameNotification.buildGlobalAttributeInstanceId()
                                                                                .toString();

    current.begin()
           .setOperationModuleName(ModuleName.AUTH.getCommercialName())
           .setOperationName("Check missing public service hostname for domains")
           .freeze();
    try
    {
      // When the lock is not obtained the run does nothing and the finally block still runs.
      if( clusterServiceAccessor.tryLock(keyLock, 100) )
      {
        // Milliseconds since the stored last notification time.
        long elapsedMillis = clock.now() - globalConfig.getLastPublicHostnameNotification();
        ZELog.auth.debug(String.format(
          "Days elapsed since the last notification: %s",
          TimeUnit.MILLISECONDS.toDays(elapsedMillis)
        ));

        // toDays truncates, so 23 hours 59 minutes gives 0 and skips the run, while 24 hours gives
        // 1 and proceeds.
        if( TimeUnit.MILLISECONDS.toDays(elapsedMillis) > 0 )
        {
          ZELog.auth.info("Last auth notification is older than 1 day, perform re-check");
          // Stamped before the scan, so a scan that fails part way is not retried until a day has
          // passed. Per the warning below, a failure to store the value is caught there.
          globalConfig.setLastPublicHostnameNotification(clock.now());

          List<Domain> invalidDomainsToNotify = new ArrayList<>();
          // AtomicLong gives the lambda a mutable counter that it can update, since local
          // variables used in a lambda must be effectively final.
          AtomicLong invalidDomainsCount = new AtomicLong(0);

          // When the global switch is on every domain is visited; otherwise only domains with a
          // stored entry for the per-domain attribute are checked.
          if( globalConfig.isAuthMissingPublicServiceHostnameNotificationEnabled() )
          {
            this.provisioning.visitAllDomains(domain -> {
              if( domainsValidator.isInvalidDomainToNotify(domainConfig, domain) )
              {
                invalidDomainsCount.incrementAndGet();
                if(invalidDomainsToNotify.size() < MAX_INVALID_DOMAINS)
                {
                  invalidDomainsToNotify.add(domain);
                }
              }
            });
          }
          else
          {
            // Filters cluster entries to keys of the form "domain/<anything>/<attribute name>". If
            // reading a key throws, the predicate keeps the entry, which then fails or passes in
            // the parsing below.
            final Iterator<Pair<String, Container>> it = this.clusterServiceAccessor.query(
              "JALRETIA",
              event -> {
                try
                {
                  return event.getString("key")
                              .matches("^" + ConfigType.domain.name() + "/.*/"
                                       + this.attributeList.authMissingPublicServiceHostnameNotificationEnabled.name()
                                       + "$");
                }
                catch( Exception e )
                {
                  return true;
                }
              });

            while( it.hasNext() )
            {
              final Pair<String, Container> domainConfigEntry = it.next();
              try
              {
                // The entry key is parsed back to an attribute instance id, whose object id gives
                // the domain id. Any failure while parsing, looking up or validating drops this
                // entry silently.
                final AttributeInstanceId attributeInstanceId = AttributeInstanceId.fromString(attributeList,
                                                                                                domainConfigEntry.getKey()
                );
                Domain domain = this.provisioning.assertDomainById(attributeInstanceId.getObjectId().getId());
                if( domainsValidator.isInvalidDomainToNotify(domainConfig, domain) )
                {
                  invalidDomainsCount.incrementAndGet();
                  if(invalidDomainsToNotify.size() < MAX_INVALID_DOMAINS)
                  {
                    invalidDomainsToNotify.add(domain);
                  }
                }
              }
              catch( Exception e )
              {
              }
            }
          }

          // The second argument is true only when the count is at most the cap, that is when the
          // list holds every invalid domain found.
          final Optional<Notification> notification = domainsValidator.computeNotification(
            invalidDomainsToNotify,
            invalidDomainsCount.get() <= MAX_INVALID_DOMAINS,
            invalidDomainsCount.get()
          );

          if( notification.hasValue() )
          {
            this.notifier.notify(notification.get());
          }
        }
      }
    }
    catch( InvalidValueForAttributeError invalidValueForAttributeError )
    {
      ZELog.auth.warn("Unable to update last notification time for missing public service domain");
    }
    finally
    {
      // Unlock and log context end run on every path, including when the day check skipped the
      // work.
      this.clusterServiceAccessor.unlock(keyLock);
      current.end();
    }
  }
}
