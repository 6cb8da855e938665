/*
 * Rewrites an account's list of addresses allowed for delegated sending. It first drops stored
 * entries that are no longer the account's name or one of its aliases. Then it appends requested
 * aliases that are valid and not yet listed, makes sure the account's own name is present, and
 * writes the whole list back. Exceptions caught here are returned as UnableToAddDelegateAccount
 * errors.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToAddDelegateAccount;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openzal.zal.ACLAccessManager;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoAddAllowedAliasesForAccountHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;
  private final ACLAccessManager mAclAccessManager;


  @Inject
  public DoAddAllowedAliasesForAccountHandler(Provisioning provisioning, ACLAccessManager aclAccessManager)
  {
    mProvisioning = provisioning;
    mAclAccessManager = aclAccessManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      String targetId = context.getParameter("targetID", "");
      final JSONArray jsonAliases = context.getJSONArray("aliases");

      final String[] aliases = jsonAliases.toArray(new String[jsonAliases.length()]);

      final Account account = mProvisioning.getAccountById(targetId);
      if (!mAclAccessManager.canModifyAccountStatus(context.getAuthAccount(), account))
      {
        throw new PermissionDenied();
      }

      // The stored list is filtered on every call, even when the aliases array is empty, so stale
      // entries are dropped whenever this runs.
      Collection<String> accountAliases = account.getPrefAllowAddressForDelegatedSender();
      final List<String> allowedAliases = removeBadAliases(accountAliases, account);
      for (String alias : aliases)
      {
        // Example: name a@x, alias b@x, stored [c@x, a@x], request [b@x, d@x]. c@x is dropped and
        // b@x is added. d@x is ignored because it is neither the name nor an alias. The result is
        // [a@x, b@x].
        if (!allowedAliases.contains(alias) && isAliasEnabled(alias, account))
        {
          allowedAliases.add(alias);
        }
      }

      // The account's own name always ends up in the saved list, even if it was not requested.
      if (!allowedAliases.contains(account.getName()))
      {
        allowedAliases.add(account.getName());
      }

      // This replaces the whole attribute with the rebuilt list rather than merging into it.
      account.setPrefAllowAddressForDelegatedSender(allowedAliases);

      resp.setOk();
      return resp;
    }
    catch (Exception e)
    {
      UnableToAddDelegateAccount unableToAddDelegateAccount = new UnableToAddDelegateAccount();
      unableToAddDelegateAccount.setStackTrace(e.getStackTrace());
      ZELog.core.debug(unableToAddDelegateAccount.toString());
      return encodeError(unableToAddDelegateAccount);
    }
  }

  /**
   * Uses exact, case-sensitive String.equals against each alias and the primary name. So "B@x"
   * does not match "b@x".
   */
  private Boolean isAliasEnabled(String alias, Account account) throws ZimbraException
  {
    Collection<String> aliases = account.getAliases();
    Boolean isEnabled = false;
    for (String dl_alias : aliases)
    {
      if (dl_alias.equals(alias))
      {
        isEnabled = true;
        break;
      }
    }
    if (alias.equals(account.getName()))
    {
      isEnabled = true;
    }
    return isEnabled;
  }

  /**
   * Stored order is preserved. Duplicates already in the stored list survive, because only newly
   * added aliases are checked with contains.
   */
  private List<String> removeBadAliases(Collection<String> allowed, Account account) throws ZimbraException
  {
    List<String> clearedList = new ArrayList<String>();
    for (String alias : allowed)
    {
      if (isAliasEnabled(alias, account))
      {
        clearedList.add(alias);
      }
    }
    return clearedList;
  }


  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    // Delegated admins may call this handler. canModifyAccountStatus in handle decides per
    // account.
    return true;
  }
}
