/*
 * Authenticates a user name and password. authenticate resolves the account and checks its status
 * and its domain's status. performLoginForAccount then returns a proxy response for accounts
 * hosted elsewhere. For local accounts it enforces lockout, tries the stored credentials and,
 * where the domain allows, the built-in and external LDAP checks, recording the outcome in the
 * lockout policy. If that whole path fails, a second attempt authenticates a foreign account
 * against its domain's external LDAP. Every outcome is a Try, and the original failure is returned
 * whenever the fallback does not succeed.
 */
package com.jalretia.modules.auth.methods;

import com.jalretia.lib.Error.AccountNotActiveError;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.LastLogon;
import com.jalretia.modules.auth.AuthUtils;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;
import com.jalretia.modules.auth.entities.httprequest.v1.PasswordPayload;
import com.jalretia.modules.auth.entities.tokens.factories.JalretiaTokenFactory;
import com.jalretia.modules.auth.error.AccountLockedOutError;
import com.jalretia.modules.auth.exceptions.AccountNotFoundException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationCredentialException;
import com.jalretia.modules.auth.methods.entities.AuthManagerResponse;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Domain;
import org.openzal.zal.DomainStatus;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

@Singleton
public class PasswordAuthManager extends AbsAuthManager {

  private static final AuthMethods METHOD = AuthMethods.password();
  private final Provisioning                  provisioning;
  private final LastLogon updateZimbraLastLogon;
  private final ICredentialRepository credentialRepository;
  private final DomainConfig domainConfig;
  private final Clock clock;

  @Inject
  public PasswordAuthManager(
          Clock clock,
          Provisioning provisioning,
          JalretiaTokenFactory jalretiaTokenFactory,
          LastLogon updateZimbraLastLogon,
          ICredentialRepository credentialRepository,
          ConfigProvider configProvider
  ) {
    super(jalretiaTokenFactory);
    this.provisioning = provisioning;
    this.updateZimbraLastLogon = updateZimbraLastLogon;
    this.credentialRepository = credentialRepository;
    // The DomainConfig is fetched once here and reused for every request.
    this.domainConfig = configProvider.getDomainConfig();
    this.clock = clock;
  }

  @Override
  public AuthMethods getMethod() {
    return METHOD;
  }

  @Nonnull
  @Override
  public Try<AuthManagerResponse> authenticate(AbstractAuthPayload authPayload, Context context, boolean createZimbraToken) {
    // The payload must be a PasswordPayload; another type throws ClassCastException.
    PasswordPayload credentialPayload = (PasswordPayload) authPayload;
    String user = credentialPayload.getUser();
    String password = credentialPayload.getPassword();

    Try<AuthManagerResponse> authManagerResponseTry = verifyAccount(user)
      .flatMap(account -> performLoginForAccount(account, password, context, createZimbraToken));
    // The external LDAP fallback runs for any failure of the main path, including a wrong password
    // or lockout. Each branch that does not succeed returns the original failure instead of its
    // own reason, except a missing domain.
    if(authManagerResponseTry.isFailure()) {
      try {
        Account foreignAccount = provisioning.getForeignAccount(user);
        if(foreignAccount == null) {
          ZELog.auth.debug("Account "+user+" not found and auto-provisioning on external LDAP/AD is not supported");
          return authManagerResponseTry;
        }
        Domain domain = this.provisioning.getDomainById(foreignAccount.getDomainId());
        if(domain == null) {
          ZELog.auth.debug("Cannot find domain for account "+user);
          return Try.failure(
            new AuthenticationError("Cannot find domain for account "+user)
          );
        }
        if(!domain.isExternalLdapAuthAvailable()) {
          ZELog.auth.debug("Domain "+domain.getName()+" not configured for external LDAP authentication");
          return authManagerResponseTry;
        }
        if(!externalLdapAuth(domain, user, password, context)) {
          return authManagerResponseTry;
        }
        // A fallback success creates a token for the foreign account directly, without the lockout
        // policy or the last-logon update used on the main path.
        return Try.success(
          new AuthManagerResponse.TokenResponse(
            createTokenInformation(foreignAccount, context, createZimbraToken)
          )
        );
      } catch(Exception e) {//I don't really care what kind of problem happened
        ZELog.auth.debug("Error trying to evaluate external LDAP authentication for user "+user+":\n"+ZEUtils.exceptionToString(e));
        return authManagerResponseTry;
      }
    }
    return authManagerResponseTry;
  }

  private Try<Account> verifyAccount(String user) {
    return Try.of(() -> this.provisioning.assertAccountByName(user))
            .mapError(e -> new AccountNotFoundException(user))
            .map(account -> {
              AccountStatus accountStatus = account.getAccountStatus();
              DomainStatus domainStatus = this.provisioning.getDomainById(account.getDomainId()).getStatus();
              // Lockout status passes here too; whether the lockout still applies is decided later
              // by AccountLockoutPolicy.
              boolean isAccountActive =
                            accountStatus != null && (AccountStatus.ACCOUNT_STATUS_ACTIVE.equals(accountStatus.toString()) ||
                                    AccountStatus.ACCOUNT_STATUS_LOCKOUT.equals(accountStatus.toString()));
              boolean isDomainActive = domainStatus != null && DomainStatus.DOMAIN_STATUS_ACTIVE.equals(domainStatus.toString());

        // Example: an active account in a domain whose status is not active ends in
        // AccountNotActiveError carrying the domain status, while an inactive account reports its
        // own status whatever the domain.
        if(isAccountActive && isDomainActive) {
                ZELog.auth.debug("account="+user+" is active");
                return account;
        } else if(isAccountActive) {
          ZELog.auth.warn("account="+user+" is active but domain status is " + Optional.ofNullable(domainStatus).map(DomainStatus::toString).orElse("N\\A"));
          throw new AccountNotActiveError(domainStatus);

        } else {
                ZELog.auth.warn("account="+user+" status is " + Optional.ofNullable(accountStatus).map(AccountStatus::toString).orElse("N\\A"));
                throw new AccountNotActiveError(accountStatus);
              }
            });
  }

  private Try<AuthManagerResponse> performLoginForAccount(Account account, String password, Context context, boolean createZimbraToken) {
    // Accounts hosted on another server get a ProxyAuthResponse without any password check on this
    // server.
    if(!this.provisioning.onLocalServer(account)) {
      return Try.success(new AuthManagerResponse.ProxyAuthResponse(account));
    } else {
      return Try.of(()-> provisioning.assertDomainByName(account.getDomainName())).flatMap(domain -> {

        // The policy is rebuilt on each call over this account, so its state lives only in the
        // repositories it wraps.
        AccountLockoutPolicy accountLockoutPolicy = new AccountLockoutPolicy(
          clock,
          new ZalLockableAccount(account),
          new ZalFailedLoginsRepository(account),
          new ZalLockedOutAccountsRepository(clock,account)
        );

        // Checked before any password attempt, so a locked account neither authenticates nor adds
        // a failure.
        if(accountLockoutPolicy.isLockedOut()) {
          ZELog.auth.warn(String.format("Account %s is locked out", account.getId()));
          throw new AccountLockedOutError(account.getId());
        }

        Try<AuthManagerResponse> authResponseTry;
        // When useOnlyJalretiaAuthentication holds for the domain or NE2FA is enabled, a
        // credential failure is final; otherwise authenticateWithZimbra is tried as a fallback.
        boolean onlyJalretiaAuthentication = domainConfig.useOnlyJalretiaAuthentication(domain)
                ||  account.isNE2FAEnabled();
        if(onlyJalretiaAuthentication) {
          authResponseTry = Try.of(() -> authenticateWithJalretia(account, password, context, createZimbraToken));
        } else {
          authResponseTry = Try.of(() -> authenticateWithJalretia(account, password, context, createZimbraToken))
            .recover(__ -> Try.of(() -> authenticateWithZimbra(domain, account, password, context, createZimbraToken)));
        }
        if(authResponseTry.isSuccess()) {
          AuthManagerResponse authResponse = authResponseTry.getOrThrow();
          // The account is looked up again by the token's user id; if that fails, the attempt is
          // counted as a failure and AccountNotFoundException is thrown inside flatMap.
          String userId = authResponse.getTokenInformation().user();
          Try.of(() -> provisioning.assertAccountById(userId))
            .ifPresent(acc -> {
              // A successful login may lift an expired lockout; errors from the last-logon update
              // are only logged and do not fail the login.
              accountLockoutPolicy.successfulLogin();
              Try.of(() -> {updateZimbraLastLogon.update(acc); return null;})
                .ifFailure(e -> ZELog.auth.warn("Unable to update last logon for account "+userId+"\n"+ZEUtils.exceptionToString(e)));
            })
            .ifFailure(err -> {
              accountLockoutPolicy.failedLogin();
              throw new AccountNotFoundException(userId);
            });
        } else {
          // Every failed authentication, from either path, adds a failure timestamp.
          accountLockoutPolicy.failedLogin();
        }
        return authResponseTry;
      });
    }
  }

  private AuthManagerResponse authenticateWithJalretia(
    Account account,
    String password,
    Context context,
    boolean createZimbraToken
  ) throws InvalidAuthenticationCredentialException, AccountNotFoundException {

    String user = account.getName();
    Stream<Credential> credentials;
    try {
      // Any error loading credentials is reported as invalid credentials, hiding the cause.
      credentials = ZEUtils.toStream(credentialRepository.getEnabledCredentials(account.getId()));
    } catch(Exception e) {
      throw new InvalidAuthenticationCredentialException(user);
    }
    try {
      // The stream is lazy, so AuthUtils.isValid runs during findFirst inside this try; the first
      // matching credential wins, later ones are not evaluated, and a NoSuchAccountException
      // raised there becomes AccountNotFoundException.
      Optional<Credential> found = credentials.filter(
              it -> AuthUtils.isValid(it, user, password, context)
            )
            .findFirst();
      if(!found.isPresent()) {
        throw new InvalidAuthenticationCredentialException(user);
      }
      ZELog.auth.info("Credential password authentication success: "+user);
      // The matched credential is returned alongside the token.
      return new AuthManagerResponse.TokenResponse(
        createTokenInformation(account, context, createZimbraToken),
        found.get()
      );
    } catch(NoSuchAccountException e) {
      throw new AccountNotFoundException(user);
    }
  }

  private AuthManagerResponse authenticateWithZimbra(
    Domain domain,
    Account account,
    String password,
    Context context,
    boolean createZimbraToken
  ) throws InvalidAuthenticationCredentialException  {
    try {
      try {
        // If the built-in check throws, external LDAP is tried with the same password; the
        // original exception is rethrown only when that also fails.
        provisioning.authAccountSkippingCustom(
          account,
          password,
          context.toZimbraContext(),
          "zx"
        );
      } catch(Exception e) {
        if(!externalLdapAuth(domain, account.getName(), password, context)) {
          throw e;
        }
      }
      return new AuthManagerResponse.TokenResponse(
        createTokenInformation(account, context, createZimbraToken),
        true
      );
    } catch(Exception e) {//wrap into something the caller can handle
      // Every failure, including token creation, surfaces as
      // InvalidAuthenticationCredentialException for the account name.
      throw new InvalidAuthenticationCredentialException(account.getName());
    }
  }

  private boolean externalLdapAuth(Domain domain, String account, String password, Context context) {
    // Logs success or failure at info level and returns the raw result; exceptions from
    // doExternalLdapAuth are not caught here.
    boolean success = provisioning.doExternalLdapAuth(
      domain,
      account,
      password,
      context.toZimbraContext()
    );
    if(success) {
      ZELog.auth.info(String.format("External LDAP/AD authentication success: account %s, domain %s", account, domain.getName()));
    } else {
      ZELog.auth.info(String.format("External LDAP/AD authentication failure: account %s, domain %s", account, domain.getName()));
    }
    return success;
  }
}
