package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.UnableToGetHSMPoliciesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.modules.powerstore.hsm.HSMPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

/**
 * The HSM policies a move applies: the custom policies when any are given, else the policies kept
 * on the server, one policy string per value. Iteration follows policy_order; policies with the
 * same order keep the order they were given in.
 */
public class ZEPowerstoreHSMPolicies implements Iterable<HSMPolicy>
{
  private final List<HSMPolicy> mPolicies;

  public ZEPowerstoreHSMPolicies(Server server) throws ZxError
  {
    this(server, Collections.<String>emptyList());
  }

  public ZEPowerstoreHSMPolicies(Server server, String policy) throws ZxError
  {
    this(server, Collections.singletonList(policy));
  }

  /**
   * Without custom policies the server's are read, so a server is then needed.
   */
  public ZEPowerstoreHSMPolicies(Server server, List<String> customPolicies) throws ZxError
  {
    Collection<String> policyStrings;
    if (customPolicies == null || customPolicies.isEmpty())
    {
      if (server == null)
      {
        throw new UnableToGetHSMPoliciesError();
      }
      policyStrings = getServerPolicies(server);
    }
    else
    {
      policyStrings = customPolicies;
    }
    mPolicies = new ArrayList<>(policyStrings.size());
    for (String policyString : policyStrings)
    {
      mPolicies.add(new HSMPolicy(policyString));
    }
    Collections.sort(mPolicies);
  }

  /**
   * The policy strings kept on the server, in no particular order.
   */
  public static Collection<String> getServerPolicies(Server server)
  {
    return server.getMultiAttrSet(ProvisioningImp.A_zimbraHsmPolicy);
  }

  /**
   * Replaces the policy strings kept on the server.
   */
  public static void setServerPolicies(Provisioning provisioning, Server server, Collection<String> policies)
  {
    Map<String, Object> attrs = new HashMap<>();
    attrs.put(ProvisioningImp.A_zimbraHsmPolicy, policies.toArray(new Object[0]));
    provisioning.modifyAttrs(server, attrs);
  }

  @Override
  public Iterator<HSMPolicy> iterator()
  {
    return Collections.unmodifiableList(mPolicies).iterator();
  }

  public boolean isEmpty()
  {
    return mPolicies.isEmpty();
  }

  public int getSize()
  {
    return mPolicies.size();
  }

  /**
   * Valid only when every policy is.
   */
  public boolean isValid()
  {
    for (HSMPolicy policy : mPolicies)
    {
      if (!policy.isValid())
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString()
  {
    return mPolicies.stream().map(HSMPolicy::toString).collect(Collectors.joining("; "));
  }
}
