package com.jalretia.lib.operations.policies;

/**
 * A module's set of policies, added to the manager when the module starts.
 */
public interface OperationPolicyPopulator
{
  void populate(OperationPolicyManager policyManager);
}
