/*
 * Handles the delete-credential command. It resolves the account from the account parameter, and
 * CommandProxy either deletes locally or forwards a request carrying only account and password_id.
 * The local path checks that the caller is the account itself, has no auth account, or may modify
 * it through the ACL. It then deletes the credential, clears cached authentication and returns a
 * message naming the deleted id.
 */
package com.jalretia.modules.auth.handlers.credential;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.handlers.CommandProxy;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.auth.repository.BackupNotifyCredentialRepository;

import javax.inject.Inject;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class DeleteCredentialHandler extends KeyedZEPAPIHandler
{

  /**
   * Example: a password_id of abc yields the message Credential abc successfully deleted.
   */
  private static final String SUCCESSFULLY_DELETED_TEMPLATE = "Credential %s successfully deleted";
  private final Provisioning mProvisioning;
  private final BackupNotifyCredentialRepository mCredentialRepository;
  private final ACLAccessManager mAclAccessManager;
  private final CacheAuthenticationMechanismFactory
                                                 mCacheAuthenticationMechanismFactory;
  private final CommandProxy commandProxy;

  @Inject
  public DeleteCredentialHandler(
    Provisioning                            provisioning,
    BackupNotifyCredentialRepository        credentialRepository,
    ACLAccessManager                        aclAccessManager,
    CacheAuthenticationMechanismFactory     cacheAuthenticationMechanismFactory,
    CommandProxy commandProxy)
  {
    super("delete");
    mProvisioning                        = provisioning;
    mCredentialRepository                = credentialRepository;
    mAclAccessManager                    = aclAccessManager;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    this.commandProxy = commandProxy;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {

    final String accountString = context.getParameter("account");
    final String passwordId = context.getParameter("password_id");

    return deleteCredential(accountString, passwordId, context.getAuthAccount());
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  private Try<ZEPAPIResponse> onLocal(final Account account, final String passwordId, final Account authAccount) {
    return Try.of(() -> {
      if(authAccount != null &&
        !authAccount.equals(account) &&
        !mAclAccessManager.canModifyAccountStatus(authAccount, account))
      {
        throw new PermissionDenied();
      }

      try
      {
        // Any repository failure is wrapped in GenericError, so the cache is cleared only after a
        // successful delete.
        mCredentialRepository.deleteCredential(account.getId(), passwordId);
      }
      catch(final Exception err)
      {
        throw new GenericError(err);
      }
      // Clearing after the delete keeps no cached authentication that still relies on the removed
      // credential.
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);
      return ZEPAPIResponse.success(String.format(SUCCESSFULLY_DELETED_TEMPLATE, passwordId));
    });
  }

  /**
   * Unlike the add and list handlers, an unknown account here is thrown as
   * UnableToFindAccountError rather than returned as an encoded error.
   */
  public ZEPAPIResponse deleteCredential(String accountString, String passwordId, Account authAccount) throws ZxError {

    final Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountString);
    if(account == null)
    {
      throw new UnableToFindAccountError(accountString);
    }

    // The forwarded request does not include the caller's auth account; only account and
    // password_id are rebuilt into it.
    return commandProxy.dispatch(account,
            () -> onLocal(account, passwordId, authAccount),
            () -> {
              final Container container = new ContainerImpl();
              container.putString("account", accountString);
              container.putString("password_id", passwordId);
              return new CommandProxy.ProxyCommandRequest("credential",
                      "delete", container);
            })
            .orElseThrow(ZxError.class, GenericError::new)
            ;
  }
}
