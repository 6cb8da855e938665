package com.jalretia.utils;

import org.openzal.zal.ACE;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Grants;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.provisioning.TargetType;

/**
 * Revokes the grants of one target whose grantee is a user or group id that provisioning does not
 * know, such as those left by granting a right to an address that is no account or list.
 */
public class UnknowGranteeRemover
{
  private final Provisioning mProvisioning;
  private final TargetType mTargetType;
  private final Targetby mTargetBy;
  private final String mTarget;

  public UnknowGranteeRemover(Provisioning provisioning, TargetType targetType, Targetby targetBy, String target)
  {
    mProvisioning = provisioning;
    mTargetType = targetType;
    mTargetBy = targetBy;
    mTarget = target;
  }

  public void removeUnknownIds()
  {
    Grants grants = mProvisioning.getGrants(mTargetType, mTargetBy, mTarget, false);
    if (grants == null)
    {
      return;
    }
    for (ACE ace : grants.getACEs())
    {
      if (isUnknown(ace))
      {
        mProvisioning.revokeRight(mTargetType.getCode(), mTargetBy, mTarget,
          ace.granteeType(), GrantedBy.id, ace.granteeId(), ace.right(), ace.modifier());
      }
    }
  }

  private boolean isUnknown(ACE ace)
  {
    if ("usr".equals(ace.granteeType()))
    {
      return mProvisioning.getAccountById(ace.granteeId()) == null;
    }
    if ("grp".equals(ace.granteeType()))
    {
      return mProvisioning.getGroupById(ace.granteeId()) == null;
    }
    return false;
  }
}
