/*
 * Resolves a login name to a provisioned account and refuses accounts that may not authenticate
 * for mobile sync. validate completes a bare name with the configured default domain, looks the
 * account up, then runs the account-type checks before the status checks. The first failing check
 * throws, so only one reason is ever reported.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.auth.exceptions.AccountNotEnabledForMobileException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationCredentialException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.exceptions.InvalidStatusAuthenticationException;
import com.jalretia.modules.auth.exceptions.NoDomainAuthenticationException;
import com.jalretia.modules.auth.exceptions.NotAllowedAuthenticationException;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class AccountValidator
{

  private final Provisioning mProvisioning;

  @Inject
  public AccountValidator(
    Provisioning provisioning
  )
  {
    mProvisioning = provisioning;
  }

  public Account validate( String accountName ) throws InvalidAuthenticationException
  {
    // A name with no "@", such as "jdoe", becomes "jdoe@" plus the default domain; a name that
    // already contains "@" is looked up as given.
    if ( !accountName.contains("@") ) {
      accountName = getDefaultDomain(accountName);
    }

    Account account;
    // A null result and a ZimbraException from the lookup both end in the same credential error,
    // so callers cannot tell an unknown account from a failed lookup.
    try {
      account = mProvisioning.getAccountByName( accountName );
      if ( account == null ) {
        throw new InvalidAuthenticationCredentialException( accountName );
      }
    } catch ( ZimbraException ex ) {
      throw new InvalidAuthenticationCredentialException( accountName );
    }

    // Type checks run first, so a locked system account is refused as a system account rather than
    // for its status.
    isAccountTypeEnabledForMobile( account );
    checkAccountStatus( account );

    return account;
  }


  // region Private methods

  private String getDefaultDomain( String username )
    throws NoDomainAuthenticationException
  {
    // The default domain comes from the global config; if it is unset, the error names the bare
    // username.
    String defaultDomain = mProvisioning.getConfig().getAttr( ProvisioningImp.A_zimbraDefaultDomainName );
    if ( defaultDomain == null ) {
      throw new NoDomainAuthenticationException( username );
    }
    return new StringBuilder( username ).append( "@" ).append( defaultDomain ).toString();
  }

  private void isAccountTypeEnabledForMobile( final Account account )
    throws InvalidAuthenticationException
  {
    if ( account.isIsSystemAccount() ) {
      throw new NotAllowedAuthenticationException( account.getName(), NotAllowedAuthenticationException.AccountType.SYSTEM_ACCOUNT );
    } else if ( account.isIsSystemResource() ) {
      throw new NotAllowedAuthenticationException( account.getName(), NotAllowedAuthenticationException.AccountType.SYSTEM_RESOURCE );
    } else if ( mProvisioning.getServer( account ) == null || account.isIsExternalVirtualAccount() ) {
      throw new NotAllowedAuthenticationException( account.getName(), NotAllowedAuthenticationException.AccountType.EXTERNAL_ACCOUNT );
    } else if ( !account.isFeatureMobileSyncEnabled() ) {
      throw new AccountNotEnabledForMobileException( account.getName() );
    }
  }

  private void checkAccountStatus(
    Account account
  )
    throws InvalidStatusAuthenticationException
  {
    // Maintenance and locked are matched case-sensitively; after that, anything other than lockout
    // or active (ignoring case) is refused. For example, "lockout" passes and "closed" fails at
    // the third branch.
    String accountStatus = account.getAccountStatus( mProvisioning );
    if ( accountStatus.equals( AccountStatus.ACCOUNT_STATUS_MAINTENANCE ) ) {
      throw new InvalidStatusAuthenticationException( account.getName(), accountStatus );
    } else if ( accountStatus.equals( AccountStatus.ACCOUNT_STATUS_LOCKED ) ) {
      throw new InvalidStatusAuthenticationException( account.getName(), accountStatus );
    } else if ( !accountStatus.equalsIgnoreCase( AccountStatus.ACCOUNT_STATUS_LOCKOUT ) && !accountStatus
      .equalsIgnoreCase( AccountStatus.ACCOUNT_STATUS_ACTIVE ) ) {
      throw new InvalidStatusAuthenticationException( account.getName(), accountStatus );
    }
  }

  // endregion

}
