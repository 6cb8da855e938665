package com.jalretia.lib.operations.policies;

import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.operations.Operation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Policies by module. The operation manager asks it before queueing each operation; an operation
 * of a module with no policy is always accepted.
 */
@Singleton
public class OperationPolicyManager
{
  private final Map<ModuleName, List<ModuleLicensedPolicy>> mPolicies = new ConcurrentHashMap<>();

  public void addPolicy(ModuleName moduleName, ModuleLicensedPolicy policy)
  {
    mPolicies.computeIfAbsent(moduleName, k -> new CopyOnWriteArrayList<>()).add(policy);
  }

  public void check(Operation operation) throws UnableToQueueOperationError
  {
    List<ModuleLicensedPolicy> policies = mPolicies.get(operation.getOperationInfo().getModuleName());
    if (policies == null)
    {
      return;
    }
    for (ModuleLicensedPolicy policy : policies)
    {
      policy.check(operation);
    }
  }
}
