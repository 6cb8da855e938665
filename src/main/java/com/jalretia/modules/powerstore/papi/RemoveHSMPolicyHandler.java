/*
 * Copies the local server's policy strings into an insertion-ordered set and removes the hsmPolicy
 * parameter by exact string equality. The remaining set is written back in the same order. When
 * the text matches no policy, the handler answers fail and writes nothing.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;

import java.util.LinkedHashSet;
import java.util.Set;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Removes one HSM policy of the local server, given as the same text it was set with.
 */
public class RemoveHSMPolicyHandler extends ZEPAPIHandler
{
  public static final String NAME = "removeHSMPolicy";

  private final Provisioning mProvisioning;

  @Inject
  public RemoveHSMPolicyHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String policy = context.getParameter("hsmPolicy");
    Server server = mProvisioning.getLocalServer();
    // LinkedHashSet keeps the order of the policies. Repeated entries collapse into one, so
    // writing the set back can drop duplicates as well as the removed policy.
    Set<String> policies = new LinkedHashSet<>(ZEPowerstoreHSMPolicies.getServerPolicies(server));
    if (!policies.remove(policy))
    {
      return ZEPAPIResponse.fail("No such HSM policy: " + policy);
    }
    ZEPowerstoreHSMPolicies.setServerPolicies(mProvisioning, server, policies);
    return new ZEPAPIResponse().setMessage("ok").setOk();
  }
}
