package com.jalretia.modules.powerstore;

import com.jalretia.modules.powerstore.hsm.HSMPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Narrows a policy down to some targets, for instance the accounts just moved to a server. Targets
 * with an '@' are accounts, the others domains. The result keeps the policy's types and query,
 * but its accounts and domains are replaced by the targets the policy applied to; with none left
 * the result is empty.
 */
public class HSMPoliciesModifier
{
  private static final String ACCOUNTS_PATTERN = "\\s*accounts:([^\\s,]+,?)+";
  private static final String DOMAINS_PATTERN  = "\\s*domains:([^\\s,]+,?)+";

  public Optional<HSMPolicy> addAccounts(HSMPolicy policy, List<String> targets)
  {
    if (policy == null || !policy.isValid())
    {
      return Optional.empty();
    }

    List<String> accounts = new ArrayList<>();
    List<String> domains = new ArrayList<>();
    for (String target : targets)
    {
      if (!appliesTo(policy, target))
      {
        continue;
      }
      if (target.contains("@"))
      {
        accounts.add(target);
      }
      else
      {
        domains.add(target);
      }
    }
    if (accounts.isEmpty() && domains.isEmpty())
    {
      return Optional.empty();
    }

    StringBuilder policyString = new StringBuilder(
      policy.toString().replaceAll(ACCOUNTS_PATTERN, "").replaceAll(DOMAINS_PATTERN, "").trim()
    );
    if (!accounts.isEmpty())
    {
      policyString.append(" accounts:").append(String.join(",", accounts));
    }
    if (!domains.isEmpty())
    {
      policyString.append(" domains:").append(String.join(",", domains));
    }
    return Optional.of(new HSMPolicy(policyString.toString()));
  }

  private static boolean appliesTo(HSMPolicy policy, String target)
  {
    if (policy.getAccounts().isEmpty() && policy.getDomains().isEmpty())
    {
      return true;
    }
    if (policy.getAccounts().contains(target) || policy.getDomains().contains(target))
    {
      return true;
    }
    int at = target.indexOf('@');
    return at >= 0 && policy.getDomains().contains(target.substring(at + 1));
  }
}
