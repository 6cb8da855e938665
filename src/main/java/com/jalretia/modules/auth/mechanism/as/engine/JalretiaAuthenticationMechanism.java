/*
 * Checks the device's password against the account's enabled credentials. On a match it records
 * the logon and returns a Context for the account and request; otherwise it passes to the
 * fallback, which must be set first.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.jalretia.lib.provisioning.LastLogon;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;

import org.openzal.zal.Account;

/**
 * Authenticates a mobile device with one of the account's enabled credentials valid for the EAS
 * service (application passwords); otherwise the fallback decides.
 */
public class JalretiaAuthenticationMechanism implements AuthenticationMechanism {

  private final Account mAccount;
  private final ClientRequestInfo mClientRequestInfo;
  private final ICredentialRepository mCredentialRepository;
  private final LastLogon mLastLogon;
  private AuthenticationMechanism mFallback;

  public JalretiaAuthenticationMechanism(Account account, ClientRequestInfo clientRequestInfo,
      ICredentialRepository credentialRepository, LastLogon lastLogon) {
    mAccount = account;
    mClientRequestInfo = clientRequestInfo;
    mCredentialRepository = credentialRepository;
    mLastLogon = lastLogon;
  }

  private boolean matches(Credential credential) {
    // A credential with no services at all counts as valid for every service, EAS included;
    // otherwise EAS must be among its services.
    final boolean forEas = !credential.getServices().iterator().hasNext()
        || java.util.stream.StreamSupport.stream(credential.getServices().spliterator(), false)
            .anyMatch(Credential.Service.EAS::equals);
    // The service test runs first, so the passwords of credentials for other services are never
    // checked.
    return forEas && credential.getPassword().check(mClientRequestInfo.getPassword());
  }

  @Override
  public Context authenticate() throws InvalidAuthenticationException {
    // anyMatch stops at the first matching credential, and the last logon is updated only on
    // success.
    if (mCredentialRepository.getEnabledCredentials(mAccount.getId()).stream().anyMatch(this::matches)) {
      mLastLogon.update(mAccount);
      return new Context(mAccount, mClientRequestInfo);
    }
    return mFallback.authenticate();
  }

  @Override
  public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
    mFallback = fallbackAuthenticationMechanism;
  }

  @Override
  public AuthenticationMechanism getFallback() {
    return mFallback;
  }
}
