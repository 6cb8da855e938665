/*
 * Builds one license policy for ModuleName.POWERSTORE when the class is injected, then hands it to
 * any OperationPolicyManager passed to populate. The manager can then check the module's
 * operations against that license.
 */
package com.jalretia.modules.powerstore.operations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.operations.policies.ModuleLicensedPolicy;
import com.jalretia.lib.operations.policies.ModuleLicensedPolicyFactory;
import com.jalretia.lib.operations.policies.OperationPolicyManager;
import com.jalretia.lib.operations.policies.OperationPolicyPopulator;

/**
 * Attaches the POWERSTORE module license policy to the policy manager for ModuleName.POWERSTORE.
 */
@Singleton
public class PowerstoreOperationPolicyPopulator implements OperationPolicyPopulator
{
  private final ModuleLicensedPolicy mModuleLicensedPolicy;

  @Inject
  public PowerstoreOperationPolicyPopulator(ModuleLicensedPolicyFactory moduleLicensedPolicyFactory)
  {
    // The policy is created once here, and every populate call adds this same instance rather than
    // a new one.
    mModuleLicensedPolicy = moduleLicensedPolicyFactory.create(ModuleName.POWERSTORE);
  }

  @Override
  public void populate(OperationPolicyManager policyManager)
  {
    policyManager.addPolicy(ModuleName.POWERSTORE, mModuleLicensedPolicy);
  }
}
