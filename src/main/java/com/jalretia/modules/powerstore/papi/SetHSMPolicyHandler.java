/*
 * Validates the hsmPolicy text with HSMPolicy.isValid before reading or writing anything. It then
 * builds the new policy set: the local server's current policies when policyToAdd is true,
 * followed by the new policy. The set is always written back whole through setServerPolicies.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidHSMPoliciesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.hsm.HSMPolicy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Sets the HSM policy of the local server: it replaces the policies, or with policyToAdd is added
 * to them. An invalid policy is refused and nothing changes.
 */
public class SetHSMPolicyHandler extends ZEPAPIHandler
{
  public static final String NAME = "setHSMPolicy";

  private final Provisioning mProvisioning;

  @Inject
  public SetHSMPolicyHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String policy = context.getParameter("hsmPolicy");
    if (!new HSMPolicy(policy).isValid())
    {
      // An invalid policy throws before the server is read, so the stored policies stay unchanged.
      throw new InvalidHSMPoliciesError();
    }

    Server server = mProvisioning.getLocalServer();
    Set<String> policies = new LinkedHashSet<>();
    if (context.getBoolean("policyToAdd", false))
    {
      Collection<String> current = ZEPowerstoreHSMPolicies.getServerPolicies(server);
      policies.addAll(current);
    }
    // The new policy is appended last, so in add mode it comes after the existing ones. If the
    // same text is already there, LinkedHashSet keeps it in its old place: current {A, B} plus B
    // stays {A, B}.
    policies.add(policy);
    ZEPowerstoreHSMPolicies.setServerPolicies(mProvisioning, server, policies);
    return new ZEPAPIResponse().setMessage("ok").setOk();
  }
}
