/*
 * Adds one module-licensed policy for the admin module to the operation policy manager. The policy
 * is built once in the constructor, and the same instance is added on every populate call.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.operations.policies.ModuleLicensedPolicy;
import com.jalretia.lib.operations.policies.ModuleLicensedPolicyFactory;
import com.jalretia.lib.operations.policies.OperationPolicyManager;
import com.jalretia.lib.operations.policies.OperationPolicyPopulator;

@Singleton
public class AdminOperationPolicyPopulator implements OperationPolicyPopulator
{
  private final ModuleLicensedPolicy mModuleLicensedPolicy;

  @Inject
  public AdminOperationPolicyPopulator(ModuleLicensedPolicyFactory moduleLicensedPolicyFactory)
  {
    mModuleLicensedPolicy = moduleLicensedPolicyFactory.create(ModuleName.ADMIN);
  }

  @Override
  public void populate(OperationPolicyManager policyManager)
  {
    policyManager.addPolicy(ModuleName.ADMIN, mModuleLicensedPolicy);
  }
}
