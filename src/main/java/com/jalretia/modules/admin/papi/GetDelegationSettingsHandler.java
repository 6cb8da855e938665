/*
 * Returns the delegated-admin privilege rows for an optional target domain and account as a JSON
 * array. Optional "domain" and "account" parameters pick the target. A requester who is a
 * delegated admin may name another account only if ZxAdminUtils reports them as domain admin of
 * that account's domain; without the parameter they get their own settings. Other requesters may
 * name any account or none. The chosen domain and account, either possibly null, go to
 * ZxAdminUtils.getDelegatedAdminInfo, and each resulting row becomes one JSON object.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToConnectToLDAPServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.ZxDelegationSettings;
import com.jalretia.modules.admin.ZxDomainAdminPrivilege;
import com.jalretia.modules.config.ClusterServiceAccessor;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetDelegationSettingsHandler extends ZEPAPIHandler {

  private       Provisioning mProvisioning;
  private final ClusterServiceAccessor mClusterServiceAccessor;

  @Inject
  public GetDelegationSettingsHandler(Provisioning provisioning, ClusterServiceAccessor clusterServiceAccessor){
    mProvisioning = provisioning;
    mClusterServiceAccessor = clusterServiceAccessor;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Both parameters are optional and are null when absent.
    String domainStr = context.getParameter("domain", null);
    String accountStr = context.getParameter("account", null);

    Domain domain = null;
    Account account = null;

    if (domainStr != null) {
      try {
        // A lookup failure is reported as UnableToConnectToLDAPServerError. The domain found here
        // is replaced whenever an account is named.
        domain = mProvisioning.getDomainByName(domainStr);
      } catch (ZimbraException e) {
        return encodeError(resp, new UnableToConnectToLDAPServerError(e));
      }
    }

    Account requestAccount = context.getAuthAccount();

    if (requestAccount.isIsDelegatedAdminAccount()) {
      if (accountStr != null) {
        // These lookups are not wrapped in a try here, so a ZimbraException leaves handle directly
        // instead of being encoded like in the branch below.
        account = mProvisioning.assertAccountByName(accountStr);
        // The target's own domain overrides any "domain" parameter.
        domain = mProvisioning.assertDomainById(account.getDomainId());
        ZxDelegationSettings delegationSettings =
          ZxAdminUtils.getDelegatedAdminInfo(mProvisioning, domain, account, mClusterServiceAccessor);

        // The check runs against the target account's domain. Failing it throws PermissionDenied
        // instead of returning an encoded error.
        if (!ZxAdminUtils.isUserDomainAdmin(requestAccount, account.getDomainName(), delegationSettings)) {
          throw new PermissionDenied();
        }
      } else {
        // With no account named, a delegated admin gets their own settings.
        account = requestAccount;
      }
    } else {
      // Without an account, account stays null and domain is whatever the parameter resolved to,
      // possibly also null.
      if (accountStr != null) {
        try {
          account = mProvisioning.assertAccountByName(accountStr);
          domain = mProvisioning.assertDomainById(account.getDomainId());
        } catch (ZimbraException e) {
          return encodeError(resp, new UnableToConnectToLDAPServerError(e));
        }
      }
    }

    ZxDelegationSettings delegationSettings;

    try {
      delegationSettings =
        ZxAdminUtils.getDelegatedAdminInfo(mProvisioning, domain, account, mClusterServiceAccessor);
    } catch (ZimbraException e) {
      return encodeError(resp, new UnableToConnectToLDAPServerError(e));
    }

    JSONArray response = new JSONArray();

    // Each privilege row becomes one object. Its "editFeatures" key carries canEditFeatureTab.
    for (ZxDomainAdminPrivilege row : delegationSettings.settingList) {
      JSONObject jsonrow = new JSONObject();
      jsonrow.put("admin", row.admin.getName());
      jsonrow.put("domain", row.domain.getName());
      jsonrow.put("viewMail", row.viewMail);
      jsonrow.put("adminQuota", row.adminQuota);
      jsonrow.put("editFeatures", row.canEditFeatureTab);
      response.put(jsonrow);
    }

    resp.json().put("response", response);
    resp.setOk();

    return resp;
  }

  /**
   * Returns true for any context.
   */
  public boolean allowDelegatedAdmin(ZEPAPIContext context){
    return true;
  }

  /**
   * Returns false.
   */
  public boolean needsModuleEnabled(){
    return false;
  }

}
