/*
 * Builds, once and in the constructor, a tree of service switches for the mobile module and hands
 * it out through the ServiceSwitchProvider methods. Each service is wrapped in a simple switch and
 * then in a mandatory or unnecessary one, and all of them hang under one aggregator named "module"
 * whose condition depends on the edition. Four switches are kept in fields so they can also be
 * returned on their own; the rest are reachable only through the aggregator.
 */
package com.jalretia.modules.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.backport.AutodiscoverExtension;
import com.jalretia.lib.AccountCounterCronService;
import com.jalretia.lib.AccountCounterCronServiceFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ModuleAccountsCountCondition;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceStub;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionAlwaysTrue;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.mobile.antidosservice.AntiDosService;
import com.jalretia.modules.mobile.services.eas.EasMailboxCounterService;
import com.jalretia.modules.mobile.v2.engine.syncstate.migration.MobileMigrationListener;
import com.jalretia.modules.mobile.v2.engine.utils.Metrics;
import com.jalretia.utils.AccountCountProxy;
import com.jalretia.utils.PackageVendor;

import java.util.Arrays;
import java.util.List;

import org.openzal.zal.http.HttpServiceManager;

/**
 * The switches of the mobile services, all under one "module" switch: the ActiveSync endpoint and
 * its autodiscovery, the SOAP handlers of the web client, the migration of old synchronization states, the anti-DoS
 * guard and the counting and tracking crons. Outside the network edition the module turns on
 * only while the accounts using it stay within the license.
 */
@Singleton
public class MobileModuleSwitches implements ServiceSwitchProvider
{
  /**
   * The aggregator over every mobile service; the other three fields are also among its children.
   */
  private final ServiceSwitch mModuleSwitch;
  private final ServiceSwitch mActiveSyncSwitch;
  private final ServiceSwitch mSoapSwitch;
  private final ServiceSwitch mAntiDosSwitch;

  /**
   * Guice injects each service, but the tracking cron comes as a Provider, so it is not built
   * together with this object.
   */
  @Inject
  public MobileModuleSwitches(
    ActiveSyncHttpHandler activeSyncHttpHandler,
    Metrics metrics,
    MobileSoapService mobileSoapService,
    MobileMigrationListener mobileMigrationListener,
    AntiDosService antiDosService,
    EasMailboxCounterService easMailboxCounterService,
    final Provider<MobileTrackingCronService> mobileTrackingCronService,
    PackageVendor packageVendor,
    AccountCounterCronServiceFactory counterCronServiceFactory,
    AccountCountProxy accountCountProxy,
    final AutodiscoverExtension autodiscoverExtension,
    final HttpServiceManager httpServiceManager,
    ABQService abqService
  )
  {
    // The three switches kept in fields are also aggregator children, so getActiveSyncSwitch and
    // getSwitches return these very instances.
    mActiveSyncSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch("activesync", activeSyncHttpHandler));
    mSoapSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch("mobile-soap", mobileSoapService));
    mAntiDosSwitch = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("anti-dos", antiDosService));

    SwitchCondition condition;
    ServiceSwitch accountCounterServiceSwitch;
    // The edition decides both the module condition and the last child of the aggregator.
    if (packageVendor.isNetworkEdition())
    {
      // In the network edition the condition is always true and no counter runs; a stub service
      // fills the counter's place among the children.
      condition = new SwitchConditionAlwaysTrue();
      accountCounterServiceSwitch = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("stub-service", new ServiceStub()));
    }
    else
    {
      // at 01:30 and 13:30 every day
      AccountCounterCronService accountCounterCronService = counterCronServiceFactory.create(
        "30 1,13 * * *",
        this,
        NotificationGroup.MOBILE,
        ModuleName.MOBILE,
        "In order to re-enable the " + ModuleName.MOBILE.getCommercialName()
          + " module, please update the license or reduce the number of accounts enabled for Mobile"
      );
      // The counter cron is built with this provider, the module name, its notification group and
      // the message telling how to re-enable the module, and it runs as a mandatory child.
      accountCounterServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch("account-counter", accountCounterCronService));
      // The condition and the counter switch share the same cron instance, together with the
      // account count proxy.
      condition = new ModuleAccountsCountCondition(accountCountProxy, accountCounterCronService, ModuleName.MOBILE);
    }

    // The children are passed in this order, with the counter switch chosen above always last.
    mModuleSwitch = new ServiceSwitchAggregator(
      "module",
      condition,
      new MandatoryServiceSwitch(new SimpleServiceSwitch("mobile-metrics", metrics)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("mobile-migration", mobileMigrationListener)),
      new MandatoryServiceSwitch(new SimpleServiceSwitch("abq", abqService)),
      mActiveSyncSwitch,
      mSoapSwitch,
      mAntiDosSwitch,
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("eas-mailbox-counter", easMailboxCounterService)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("autodiscover", new Service()
      {
        @Override
        public void start()
        {
          // Autodiscovery is a separate HTTP handler, registered with the same manager the
          // ActiveSync endpoint uses and removed from it on stop.
          httpServiceManager.registerHandler(autodiscoverExtension);
        }

        @Override
        public void stop()
        {
          httpServiceManager.unregisterHandler(autodiscoverExtension);
        }
      })),
      // the tracking cron reads this switch, so it is built only when it starts
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("mobile-tracking", new Service()
      {
        @Override
        public void start() throws ServiceStartException
        {
          // get() runs at each start and stop; whether it returns the same instance each time
          // depends on the Provider's binding.
          mobileTrackingCronService.get().start();
        }

        @Override
        public void stop()
        {
          mobileTrackingCronService.get().stop();
        }
      })),
      accountCounterServiceSwitch
    );
  }

  /**
   * The switch of the ActiveSync endpoint alone.
   */
  public ServiceSwitch getActiveSyncSwitch()
  {
    return mActiveSyncSwitch;
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    // Always the aggregator built in the constructor.
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.MOBILE;
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // A new fixed-size list on each call, module first; the counter, metrics, migration, ABQ,
    // autodiscover, tracking and mailbox counter switches are not listed apart.
    return Arrays.asList(mModuleSwitch, mActiveSyncSwitch, mSoapSwitch, mAntiDosSwitch);
  }
}
