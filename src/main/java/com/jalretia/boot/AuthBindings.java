/*
 * Wires the auth module: its database handler, authenticator factory, repositories, switches, key
 * manager and public API populator each resolve to one implementation, and two factories are
 * generated by assisted injection. The credential and trusted-device repositories resolve to
 * classes from the HA module's repository package, so auth code that injects those repository
 * interfaces receives the HA classes.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.modules.auth.db.AuthHsqlDbHandler;
import com.jalretia.modules.auth.db.IAuthDbHandler;
import com.jalretia.modules.auth.entities.AnonymousAccessFactory;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.auth.mechanism.as.AuthenticatorFactory;
import com.jalretia.modules.auth.mechanism.as.CheckLicenseAuthMechanism;
import com.jalretia.modules.auth.mechanism.as.CheckLicenseAuthMechanismFactory;
import com.jalretia.modules.auth.mechanism.as.engine.AuthenticatorFactoryImpl;
import com.jalretia.modules.auth.papi.AuthPapiHandlerPopulator;
import com.jalretia.modules.auth.papi.AuthPapiHandlerPopulatorImpl;
import com.jalretia.modules.auth.repository.AuditRepository;
import com.jalretia.modules.ha.auth.repo.NotifyCredentialRepository;
import com.jalretia.modules.auth.repository.IAuditRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.repo.NotifyTrustedDeviceRepository;
import com.jalretia.modules.auth.services.AuthModuleSwitchesImpl;
import com.jalretia.modules.auth.services.ZimbraKeyManager;
import com.jalretia.modules.auth.services.contracts.IAuthModuleSwitches;
import com.jalretia.modules.auth.services.contracts.IKeyManager;

/**
 * The bindings of the auth module: its interfaces to its classes, and its factories.
 */
public class AuthBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(IAuthDbHandler.class).to(AuthHsqlDbHandler.class);
    bind(AuthenticatorFactory.class).to(AuthenticatorFactoryImpl.class);
    bind(IAuditRepository.class).to(AuditRepository.class);
    // Callers that ask for ICredentialRepository get NotifyCredentialRepository, an HA class, and
    // not a class of the auth repository package; the trusted-device repository at the end follows
    // the same pattern.
    bind(ICredentialRepository.class).to(NotifyCredentialRepository.class);
    bind(IOtpRepository.class).to(OtpRepository.class);
    bind(ITokenRepository.class).to(TokenRepository.class);
    bind(IAuthModuleSwitches.class).to(AuthModuleSwitchesImpl.class);
    bind(IKeyManager.class).to(ZimbraKeyManager.class);
    // AnonymousAccessFactory has no implement mapping, so its methods must return concrete classes
    // that assisted injection can construct.
    install(new FactoryModuleBuilder().build(AnonymousAccessFactory.class));
    // implement maps the AuthenticationMechanism return type to CheckLicenseAuthMechanism, so each
    // factory method declared to return the interface constructs that class, taking its assisted
    // parameters from the call.
    install(new FactoryModuleBuilder()
      .implement(AuthenticationMechanism.class, CheckLicenseAuthMechanism.class)
      .build(CheckLicenseAuthMechanismFactory.class));
    bind(AuthPapiHandlerPopulator.class).to(AuthPapiHandlerPopulatorImpl.class);
    bind(ITrustedDeviceRepository.class).to(NotifyTrustedDeviceRepository.class);
  }
}
