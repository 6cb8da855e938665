/*
 * Reads the local server's HSM policies by iterating a ZEPowerstoreHSMPolicies built on that
 * server. Each policy's toString becomes one element of the "policies" array. The same strings are
 * also joined into a text, which is added under "policy" only when the readableString flag is
 * true.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.hsm.HSMPolicy;

import org.openzal.zal.Provisioning;

/**
 * The HSM policies of the local server, in the order the moves apply them. With readableString
 * they also come as one text, one policy a line.
 */
public class GetHSMPolicyHandler extends ZEPAPIHandler
{
  public static final String NAME = "getHSMPolicy";

  private final Provisioning mProvisioning;

  @Inject
  public GetHSMPolicyHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    JSONArray policies = new JSONArray();
    StringBuilder readable = new StringBuilder();
    for (HSMPolicy policy : new ZEPowerstoreHSMPolicies(mProvisioning.getLocalServer()))
    {
      policies.add(policy.toString());
      // The text is built on every call, even when it is not asked for. Each line ends with a
      // newline, so two policies A and B give "A\nB\n".
      readable.append(policy.toString()).append('\n');
    }
    JSONObject response = new JSONObject();
    response.put("policies", policies);
    if (context.getBoolean("readableString", false))
    {
      response.put("policy", readable.toString());
    }
    return new ZEPAPIResponse().setResponse(response).setOk();
  }
}
