/*
 * Wires the auth module into the host module framework. The constructor stores the switches,
 * starter and services, and fills the handler map through the populator before any getter can hand
 * that map out. Start delegates to the starter and stop turns off the module switch. execZxLink
 * routes remote requests by their "action" string to the authentication or authorization service.
 * Both handler getters return the same map instance.
 */
package com.jalretia.modules.auth;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.switches.AuthModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.auth.papi.AuthPapiHandlerPopulator;
import com.jalretia.modules.auth.services.AuthenticationService;
import com.jalretia.modules.auth.services.AuthorizationService;
import com.jalretia.modules.auth.services.contracts.IAuthModuleSwitches;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class AuthModule implements Module, ZELinkAPI {

  /**
   * These action strings are matched exactly in execZxLink, so a remote caller must send the same
   * value.
   */
  public final static String REMOTE_AUTHENTICATION_ACTION = "remoteAuthentication";
  public final static String REMOTE_AUTHORIZATION_ACTION = "remoteAuthorization";
  public final static String REMOTE_VALIDATE_OTP = "remoteValidateOTP";

  /**
   * getModuleName does not read this constant; it returns the AUTH module name instead.
   */
  public final static String MODULE_NAME = "ZxAuth";
  private final IAuthModuleSwitches mModuleSwitches;
  private final AuthModuleStarter mModuleStarter;
  private final AuthenticationService authenticationService;
  private final AuthorizationService authorizationService;

  /**
   * The map is created at field initialisation, which runs before the constructor body, so
   * populate can fill it.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Inject
  public AuthModule(
      IAuthModuleSwitches moduleSwitches,
      AuthModuleStarter moduleStarter,
      AuthPapiHandlerPopulator papiHandlerPopulator,
      AuthenticationService authenticationService,
      AuthorizationService authorizationService
  ) {
    mModuleSwitches = moduleSwitches;
    mModuleStarter = moduleStarter;
    this.authenticationService = authenticationService;
    this.authorizationService = authorizationService;

    // The handlers are populated once, at construction; nothing else here adds to the map.
    papiHandlerPopulator.populate(mPapiHandlerProviderMap);

    ZELog.auth.debug("Creating Auth Module");
  }

  @Override
  public void startServerMode() throws ZxError {
    mModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError {

    // Stopping only turns off the module switch; the starter is not called back.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory() {
    // This returns the same instance as getHandlerProvider.
    return mPapiHandlerProviderMap;
  }

  @Nonnull
  @Override
  public String getModuleName() {
    return ModuleName.AUTH.getModuleName();
  }

  @Override
  public PapiHandlerProvider getHandlerProvider() {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider() {
    return mModuleSwitches;
  }

  @Override
  public boolean isEnabledOnMigMode() {
    // The module always reports itself as disabled in mig mode.
    return false;
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception {
    String action = request.getString("action");
    switch (action) {
      // Remote authentication and both authorization actions hand the stream and the whole request
      // to the service, which produces the reply.
      case REMOTE_AUTHENTICATION_ACTION: {
        authenticationService.authenticate(stream, request);
        break;
      }
      case REMOTE_AUTHORIZATION_ACTION: {
        authorizationService.authorize(stream, request);
        break;
      }
      case REMOTE_VALIDATE_OTP: {
        authorizationService.validateOtp(stream, request);
        break;
      }
      default:
        // Any other action throws UnsupportedOperationException out of execZxLink, with the action
        // as the message.
        throw new UnsupportedOperationException(action);
    }
  }

  /**
   * Both this hook and onBootComplete are empty, so license changes and boot completion have no
   * effect on this module.
   */
  @Override
  public void licenseChanged() {

  }

  @Override
  public void onBootComplete() {

  }
}
