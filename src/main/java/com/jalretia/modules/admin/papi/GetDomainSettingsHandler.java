/*
 * Lists domain limits. It loads the settings of all domains in one call, then filters them in
 * memory by the optional domain name, ignoring case. Each kept row becomes a JSON object with the
 * domain name, its account limit, its per-account quota and a cosLimits object keyed by COS name.
 * A ZimbraException while loading is reported as UnableToConnectToLDAPServerError.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToConnectToLDAPServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.ZxDomainSettingRow;
import com.jalretia.modules.admin.ZxDomainSettings;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Returns the account limit, the quota per mailbox and the account limits per COS of every
 * domain, or of the one named by the "domain" parameter.
 */
public class GetDomainSettingsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetDomainSettingsHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // A null value means no filter, so every domain is returned.
    String domainStr = context.getParameter("domain", null);

    ZxDomainSettings domainSettings;
    try
    {
      domainSettings = ZxAdminUtils.getDomainSettings(mProvisioning);
    }
    catch (ZimbraException e)
    {
      return encodeError(resp, new UnableToConnectToLDAPServerError(e));
    }

    JSONArray response = new JSONArray();
    for (ZxDomainSettingRow row : domainSettings.settingList)
    {
      // A name that matches no domain is not an error: the answer is an empty array with ok
      // status.
      if (domainStr != null && !domainStr.equalsIgnoreCase(row.domain.getName()))
      {
        continue;
      }
      JSONObject cosLimits = new JSONObject();
      for (Cos cos : row.accountLimitsPerCos.keySet())
      {
        // COS objects key the map, but the JSON keys are their names.
        cosLimits.put(cos.getName(), row.accountLimitsPerCos.get(cos));
      }
      JSONObject jsonrow = new JSONObject();
      jsonrow.put("domain", row.domain.getName());
      jsonrow.put("accountLimit", row.accountLimit);
      jsonrow.put("domainAccountQuota", row.domainAccountQuota);
      jsonrow.put("cosLimits", cosLimits);
      response.put(jsonrow);
    }

    // The array is placed under "response" in the JSON object the response holds.
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
