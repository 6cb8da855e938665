/*
 * Builds the chain of authentication mechanisms for one client request, linking each step to the
 * next through setFallback. The account is validated first, and that call may throw. The usual
 * chain is license check, then cache, then the main mechanism. For a local account, the main
 * mechanism is a device status check followed by either Zimbra then Jalretia or Jalretia alone,
 * each ending in an invalid-credential link. For an account hosted elsewhere, it is remote
 * authentication ending in an invalid link, or, when remote authentication is not allowed, a
 * single wrong-server link is returned on its own.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEClientHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.LastLogon;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.exceptions.WrongServerException;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.auth.mechanism.as.AuthenticatorFactory;
import com.jalretia.modules.auth.mechanism.as.CheckLicenseAuthMechanismFactory;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;

@Singleton
public class AuthenticatorFactoryImpl implements AuthenticatorFactory
{
  private final MailboxManager mMailboxManager;
  private final AccountValidator mAccountValidator;
  /**
   * A singleton factory whose one expiring cache is shared by every cache mechanism it creates, so
   * cached logins outlive a single request.
   */
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final ZEClientHelper mRemoteClientHelper;
  private final DeviceDbManager mDeviceDbManager;
  private final CheckLicenseAuthMechanismFactory mCheckLicenseAuthMechanismFactory;
  private final ConfigAccessor mConfigAccessor;
  /**
   * Passed both to the Zimbra mechanism and to each Jalretia mechanism built here.
   */
  private final LastLogon mUpdateZimbraLastLogon;
  private final ConfigProvider mConfigProvider;
  private final ICredentialRepository mCredentialRepository;

  @Inject
  public AuthenticatorFactoryImpl(
      ConfigProvider configProvider,
      MailboxManager mailboxManager,
      AccountValidator accountValidator,
      ICredentialRepository credentialRepository,
      CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
      ZEClientHelper remoteClientHelper,
      DeviceDbManager deviceDbManager,
      CheckLicenseAuthMechanismFactory checkLicenseAuthMechanismFactory,
      ConfigAccessor configAccessor,
      LastLogon updateZimbraLastLogon
  )
  {
    mConfigProvider = configProvider;
    mMailboxManager = mailboxManager;
    mAccountValidator = accountValidator;
    mCredentialRepository = credentialRepository;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mRemoteClientHelper = remoteClientHelper;
    mDeviceDbManager = deviceDbManager;
    mCheckLicenseAuthMechanismFactory = checkLicenseAuthMechanismFactory;
    mConfigAccessor = configAccessor;
    mUpdateZimbraLastLogon = updateZimbraLastLogon;
  }

  /**
   * Obtain an authenticator to authenticate the given user on a specific device.
   * The returned chain starts with a license check, followed by a cache check and then
   * the local or remote authentication mechanisms, depending on where the account is hosted.
   *
   * @param allowRemoteAuthentication If true, accounts hosted on another server are authenticated
   *                                  remotely on their home server; otherwise a wrong server
   *                                  error is returned.
   */
  @Override
  public AuthenticationMechanism getAuthenticator(
      final ClientRequestInfo clientRequestInfo,
      boolean allowRemoteAuthentication
  ) throws InvalidAuthenticationException
  {
    // Validation runs before any mechanism is built, so a refused account throws here instead of
    // getting a chain.
    Account account = mAccountValidator.validate( clientRequestInfo.getUsername() );
    CacheAuthenticationMechanism cacheAuthenticationMechanism = mCacheAuthenticationMechanismFactory
        .create( account, clientRequestInfo );

    // The license check is the head of the returned chain, and the cache is its fallback.
    AuthenticationMechanism checkLicenseAuthMechanism = mCheckLicenseAuthMechanismFactory.create(clientRequestInfo);
    checkLicenseAuthMechanism.setFallback(cacheAuthenticationMechanism);

    AuthenticationMechanism mainAuthenticationMechanism;
    if ( account.isLocalAccount() ) {
      // A mailbox is looked up only for local accounts and is used only by the device status
      // check.
      Mailbox mailbox = mMailboxManager.getMailboxByAccount( account );
      mainAuthenticationMechanism = new DeviceStatusCheckMechanism(mailbox, clientRequestInfo, mDeviceDbManager);
      AuthenticationMechanism localAuth =
          createAuthenticationMechanismForAccount(account, clientRequestInfo);
      mainAuthenticationMechanism.setFallback( localAuth );
    } else {
      if ( !allowRemoteAuthentication ) {
        // Returned directly, without the license and cache links; the cache mechanism created
        // above is dropped.
        return new InvalidAuthenticationMechanism(
            new WrongServerException(
                account,
                mConfigAccessor.getCurrentServer()
            )
        );
      } else {
        // The terminal link here uses the account's canonical name, while the local chain's
        // terminal link uses the username as the client sent it.
        mainAuthenticationMechanism = new RemoteAuthenticationMechanism( mRemoteClientHelper, account,
            clientRequestInfo);
        mainAuthenticationMechanism
            .setFallback(new InvalidAuthenticationMechanism(account.getName()));
      }
    }

    // Linked last, once the main mechanism exists; CacheAuthenticationMechanism calls its fallback
    // without a null check, so this must be set before authenticate runs.
    cacheAuthenticationMechanism.setFallback(mainAuthenticationMechanism);

    return checkLicenseAuthMechanism;
  }


  //region PrivateMethods
  private AuthenticationMechanism createAuthenticationMechanismForAccount(
      Account account,
      ClientRequestInfo clientRequestInfo
  )
  {
    // Any exception from the credential lookup is logged to ZELog.auth and counted as false, which
    // selects the Zimbra-first chain.
    boolean useZimbraAuthentication = Try.of(
        () -> mCredentialRepository.existEnabledCredentialForService(account.getId(), "EAS")
    ).ifFailure(
        err -> ZELog.auth.err( Utils.exceptionToString( err ))
    ).orElse( false );

    // Without an enabled "EAS" credential, Zimbra authentication runs first with Jalretia
    // authentication as its fallback. With one, only the Jalretia mechanism runs.
    if ( !useZimbraAuthentication ) {
      // The Zimbra mechanism gets a Jalretia mechanism of its own, built fresh for this request.
      ZimbraAuthenticationMechanism zimbraAuthenticationMechanism = new ZimbraAuthenticationMechanism( mConfigProvider,
          account, clientRequestInfo, mUpdateZimbraLastLogon );
      zimbraAuthenticationMechanism
          .setFallback( createMobileAuthenticationMechanism( account, clientRequestInfo ));
      return zimbraAuthenticationMechanism;
    }
    return createMobileAuthenticationMechanism( account, clientRequestInfo );
  }

  private JalretiaAuthenticationMechanism createMobileAuthenticationMechanism(
      Account account,
      ClientRequestInfo clientRequestInfo
  )
  {
    // A new instance is built on every call, so chains never share Jalretia links.
    JalretiaAuthenticationMechanism jalretiaMechanism =
        new JalretiaAuthenticationMechanism(account, clientRequestInfo, mCredentialRepository, mUpdateZimbraLastLogon );
    // A terminal link, so a failed Jalretia check ends in a credential error for the requested
    // username.
    jalretiaMechanism.setFallback(new InvalidAuthenticationMechanism(clientRequestInfo.getUsername()));
    return jalretiaMechanism;
  }
  //endregion
}
