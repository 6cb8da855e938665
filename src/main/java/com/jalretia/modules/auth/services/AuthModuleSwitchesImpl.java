/*
 * Builds the auth module's service switches from the injected services. Each service is wrapped in
 * a SimpleServiceSwitch under a fixed name, and that in turn in a MandatoryServiceSwitch, or in an
 * UnnecessaryServiceSwitch for mobile password migration and auth notification. All thirteen
 * switches are grouped under a ServiceSwitchAggregator named "module", which getModuleSwitch
 * returns. getSwitches lists the aggregator and ten of the individual switches; db-cleaner,
 * custom-auth-service and soap-userside are reached only through the aggregator.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.auth.db.IAuthDbHandler;
import com.jalretia.modules.auth.services.contracts.IAuthModuleSwitches;
import com.jalretia.modules.auth.services.contracts.IKeyManager;
import com.jalretia.modules.auth.services.loginpage.LoginPageService;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthModuleSwitchesImpl implements IAuthModuleSwitches
{
  /**
   * The aggregator over every switch built in the constructor.
   */
  private final ServiceSwitch moduleSwitch;
  private final ServiceSwitch authDbServiceSwitch;
  private final ServiceSwitch authDbUpdaterServiceSwitch;
  private final MandatoryServiceSwitch authenticationServiceSwitch;
  private final MandatoryServiceSwitch loginAssetsServiceSwitch;
  private final MandatoryServiceSwitch authEndpointServiceSwitch;
  private final MandatoryServiceSwitch authorizationServiceSwitch;
  private final MandatoryServiceSwitch keyManagerSwitch;
  /**
   * One of the two switches wrapped as unnecessary rather than mandatory.
   */
  private final UnnecessaryServiceSwitch migrateMobilePasswordsServiceSwitch;
  private final UnnecessaryServiceSwitch authNotificationServiceSwitch;
  private final MandatoryServiceSwitch anonymousClusterServiceSwitch;
  private final MandatoryServiceSwitch authSoapServiceSwitch;

  /**
   * Every switch here is built once per instance; because the class is a singleton, one set is
   * shared by all who inject it.
   */
  @Inject
  public AuthModuleSwitchesImpl(
    IAuthDbHandler authDbService,
    AuthDbUpdaterService authDbUpdaterService,
    AuthMigrateMobilePassword authMigrateMobilePassword,
    UserGateway userGateway,
    LoginPageService loginPageService,
    AuthorizationService authorizationService,
    AuthenticationService authenticationService,
    AuthenticationDbCleanerService authenticationDbCleanService,
    IKeyManager keyManager,
    CustomAuthService customAuthService,
    AuthNotificationService authNotificationService,
    AnonymousClusterService anonymousClusterService,
    AuthSoapService authSoapService
  )
  {
    // The string passed to each SimpleServiceSwitch is that switch's name.
    this.authDbServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "auth-database",
      authDbService
    ));
    this.authDbUpdaterServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "auth-database-updater",
      authDbUpdaterService
    ));

    this.authenticationServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "authentication-service",
      authenticationService
    ));

    this.authEndpointServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "user-gateway",
      userGateway
    ));

    this.loginAssetsServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "login-assets",
      loginPageService
    ));

    this.authorizationServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "authorization-service",
      authorizationService
    ));
    this.keyManagerSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "key-manager",
      keyManager
    ));

    this.authSoapServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "soap-userside",
      authSoapService
    ));

    // Held only in a local, so this switch is reachable only through the aggregator.
    MandatoryServiceSwitch dbCleanServiceSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch(
      "db-cleaner",
      authenticationDbCleanService
    ));

    this.migrateMobilePasswordsServiceSwitch = new UnnecessaryServiceSwitch(new SimpleServiceSwitch(
      "migrate-mobile-passwords",
      authMigrateMobilePassword
    ));
    // Also local only, reachable only through the aggregator.
    ServiceSwitch customAuthServiceSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("custom-auth-service", customAuthService));
    this.anonymousClusterServiceSwitch = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("cluster-auth-resource", anonymousClusterService));
    this.authNotificationServiceSwitch = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("auth-notification-service", authNotificationService));
    // Takes all thirteen switches, including the locals and soap-userside that getSwitches leaves
    // out.
    moduleSwitch = new ServiceSwitchAggregator(
      "module",
      authDbServiceSwitch,
      authDbUpdaterServiceSwitch,
      authEndpointServiceSwitch,
      authorizationServiceSwitch,
      authenticationServiceSwitch,
      loginAssetsServiceSwitch,
      dbCleanServiceSwitch,
      keyManagerSwitch,
      migrateMobilePasswordsServiceSwitch,
      authNotificationServiceSwitch,
      customAuthServiceSwitch,
      anonymousClusterServiceSwitch,
      authSoapServiceSwitch
    );
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Builds a new fixed-size list on each call: the module aggregator first, then ten individual
    // switches.
    return Arrays.asList(
      moduleSwitch,
      authDbServiceSwitch,
      authDbUpdaterServiceSwitch,
      authEndpointServiceSwitch,
      loginAssetsServiceSwitch,
      authorizationServiceSwitch,
      authenticationServiceSwitch,
      keyManagerSwitch,
      migrateMobilePasswordsServiceSwitch,
      authNotificationServiceSwitch,
      anonymousClusterServiceSwitch
    );
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return moduleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    // Ties these switches to the auth module.
    return ModuleName.AUTH;
  }
}
