/*
 * Assembles the Auth PAPI handlers into a PapiHandlerProviderMap in one populate call. It first
 * adds the common handlers built for ModuleName.AUTH and the module switches. It then registers
 * the SAML, credential, trusted-device, token and TOTP handlers under fixed names, and lets the
 * policy, login and 2FA-enforcement populators add their own names. Finally it adds the login-page
 * config and user 2FA info handlers. All collaborators arrive through the injected constructor and
 * are only stored there.
 */
package com.jalretia.modules.auth.papi;

import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.auth.handlers.credential.CredentialHandlersDispatcher;
import com.jalretia.modules.auth.handlers.policy.User2FAInfoHandler;
import com.jalretia.modules.auth.handlers.saml.SamlCommandHandler;
import com.jalretia.modules.auth.handlers.token.TokenHandler;
import com.jalretia.modules.auth.handlers.totp.TotpHandler;
import com.jalretia.modules.auth.handlers.trusteddevice.TrustedDeviceCommandHandler;
import com.jalretia.modules.auth.services.contracts.IAuthModuleSwitches;
import com.jalretia.modules.auth.services.handlers.loginpage.LoginPageConfigHandler;

import javax.inject.Inject;

public class AuthPapiHandlerPopulatorImpl implements AuthPapiHandlerPopulator
{

  private final CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory;
  /**
   * Handed to the common populator factory together with ModuleName.AUTH.
   */
  private final IAuthModuleSwitches iAuthModuleSwitches;
  private final SamlCommandHandler samlCommandHandler;
  private final CredentialHandlersDispatcher credentialHandlersDispatcher;
  private final TokenHandler tokenHandler;
  private final TotpHandler totpHandler;
  private final LoginHandlerPopulator loginHandlerPopulator;
  private final PolicyHandlerPopulator policyHandlerPopulator;
  private final TrustedDeviceCommandHandler trustedDeviceCommandHandler;
  private final Enforce2FAHandlerPopulator enforce2FAHandlerPopulator;
  private final LoginPageConfigHandler loginPageConfigHandler;
  private final User2FAInfoHandler user2FAInfoHandler;

  /**
   * The injector matches parameters by type, so their order can differ from the field order
   * without effect.
   */
  @Inject
  public AuthPapiHandlerPopulatorImpl(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    IAuthModuleSwitches moduleSwitches,
    CredentialHandlersDispatcher credentialHandlersDispatcher,
    SamlCommandHandler samlCommandHandler,
    TokenHandler tokenHandler,
    TotpHandler totpHandler,
    TrustedDeviceCommandHandler trustedDeviceCommandHandler,
    PolicyHandlerPopulator policyHandlerPopulator,
    LoginHandlerPopulator loginHandlerPopulator,
    LoginPageConfigHandler loginPageConfigHandler,
    Enforce2FAHandlerPopulator enforce2FAHandlerPopulator,
    User2FAInfoHandler user2FAInfoHandler
  )
  {
    this.commonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    iAuthModuleSwitches = moduleSwitches;
    this.credentialHandlersDispatcher = credentialHandlersDispatcher;
    this.samlCommandHandler = samlCommandHandler;
    this.trustedDeviceCommandHandler = trustedDeviceCommandHandler;
    this.tokenHandler = tokenHandler;
    this.totpHandler = totpHandler;
    this.policyHandlerPopulator = policyHandlerPopulator;
    this.loginHandlerPopulator = loginHandlerPopulator;
    this.enforce2FAHandlerPopulator = enforce2FAHandlerPopulator;
    this.loginPageConfigHandler = loginPageConfigHandler;
    this.user2FAInfoHandler = user2FAInfoHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    papiHandlerProviderMap
      .populate(commonPapiHandlerPopulatorFactory.create(ModuleName.AUTH, iAuthModuleSwitches));
    papiHandlerProviderMap.put("saml", samlCommandHandler);
    papiHandlerProviderMap.put("credential", credentialHandlersDispatcher);
    papiHandlerProviderMap.put("trustedDevice", trustedDeviceCommandHandler);
    papiHandlerProviderMap.put("token", tokenHandler);
    papiHandlerProviderMap.put("totp", totpHandler);
    // Each sub-populator puts its own keys, e.g. "setPolicy" from PolicyHandlerPopulator and
    // "doDeployAuthZimlet" from LoginHandlerPopulator.
    papiHandlerProviderMap.populate(policyHandlerPopulator);
    papiHandlerProviderMap.populate(loginHandlerPopulator);
    papiHandlerProviderMap.populate(enforce2FAHandlerPopulator);
    papiHandlerProviderMap.put("getConfig", loginPageConfigHandler);
    // Enforce2FAHandlerPopulator also registers the User2FAInfoHandler type under "user2FAInfo",
    // so that handler type answers to two names.
    papiHandlerProviderMap.put("get2FAInfo", user2FAInfoHandler);
  }

}
