/*
 * Rewrites a distribution list's addresses allowed for delegated sending, using the same rules as
 * the account version. Access is checked against the group lookup, and only then are the aliases
 * read. Stored entries that are no longer the list's name or aliases are dropped. Valid requested
 * aliases are appended and the list's own name is ensured. The whole list is written back.
 * Exceptions caught here are returned as UnableToAddDelegateAccount errors.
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
import org.openzal.zal.DistributionList;
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoAddAllowedAliasesForDistributionListHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;
  private final ACLAccessManager mAclAccessManager;

  @Inject
  public DoAddAllowedAliasesForDistributionListHandler(Provisioning provisioning, ACLAccessManager aclAccessManager)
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

      final Group targetGroup = mProvisioning.getGroupById(targetId);
      // The permission check comes before the aliases array is converted, so a denied caller fails
      // before any list data is read.
      if (!mAclAccessManager.canAccessGroup(context.getAuthAccount(), targetGroup))
      {
        throw new PermissionDenied();
      }

      final String[] aliases = jsonAliases.toArray(new String[jsonAliases.length()]);

      // The same id is looked up a second time as a DistributionList, because the allowed-address
      // and alias accessors used below are called on this object.
      final DistributionList distributionList = mProvisioning.getDistributionListById(targetId);

      final Collection<String> accountAliases = distributionList.getPrefAllowAddressForDelegatedSender();
      // Filtering runs on every call, so entries that are no longer the list's name or aliases
      // disappear even when no aliases are requested.
      final List<String> allowedAliases = removeBadAliases(accountAliases, distributionList);
      for (String alias : aliases)
      {
        // Example: list dl@x with alias team@x, stored [old@x], request [team@x, x@y]. old@x is
        // dropped, team@x is added, x@y is ignored, and dl@x is appended below. The result is
        // [team@x, dl@x].
        if (!allowedAliases.contains(alias) && isAliasEnabled(alias, distributionList))
        {
          allowedAliases.add(alias);
        }
      }

      // The list's own name is always kept in the saved list.
      if (!allowedAliases.contains(distributionList.getName()))
        allowedAliases.add(distributionList.getName());


      // This replaces the attribute entirely with the rebuilt list.
      distributionList.setPrefAllowAddressForDelegatedSender(allowedAliases);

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
   * True only on an exact, case-sensitive match with one of the list's aliases or its primary
   * name.
   */
  private Boolean isAliasEnabled(String alias, DistributionList distributionList) throws ZimbraException
  {
    Collection<String> aliases = distributionList.getAliases();
    Boolean isEnabled = false;
    for (String dl_alias : aliases)
    {
      if (dl_alias.equals(alias))
      {
        isEnabled = true;
        break;
      }
    }
    if (alias.equals(distributionList.getName()))
    {
      isEnabled = true;
    }
    return isEnabled;
  }

  /**
   * Keeps stored order and any duplicates already present. It only filters out entries that
   * isAliasEnabled rejects.
   */
  private List<String> removeBadAliases(Collection<String> allowed, DistributionList distributionList) throws ZimbraException
  {
    List<String> clearedList = new ArrayList<String>();
    for (String alias : allowed)
    {
      if (isAliasEnabled(alias, distributionList))
      {
        clearedList.add(alias);
      }
    }

    return clearedList;
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    // Delegated admins may call this handler. canAccessGroup in handle is the per-list check.
    return true;
  }
}
