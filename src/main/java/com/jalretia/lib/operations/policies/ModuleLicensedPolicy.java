package com.jalretia.lib.operations.policies;

import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationGroup;

/**
 * Refuses to queue an operation of a module the current licence does not cover, unless the
 * operation is in the SKIP_LICENSE_CHECK group.
 */
public class ModuleLicensedPolicy
{
  private final LicenseManager mLicenseManager;
  private final ModuleName mModuleName;

  public ModuleLicensedPolicy(LicenseManager licenseManager, ModuleName moduleName)
  {
    mLicenseManager = licenseManager;
    mModuleName = moduleName;
  }

  public void check(Operation operation) throws UnableToQueueOperationError
  {
    if (operation.getOperationInfo().getOperationGroups().contains(OperationGroup.SKIP_LICENSE_CHECK))
    {
      return;
    }
    if (!mLicenseManager.getLicense().isModuleLicensed(mModuleName.getModuleName()))
    {
      throw new UnableToQueueOperationError(operation, "Module " + mModuleName.getCommercialName() + " is not licensed");
    }
  }
}
