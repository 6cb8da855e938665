/*
 * Stand-in for the host mail server's ZAL layer: Grant, one share of an item (who, how the
 * grantee is named, which rights, and the password a key or guest grantee uses).
 */
package org.openzal.zal;

public class Grant
{
  private final String mGranteeId;
  private final byte mGranteeType;
  private final short mGrantedRights;
  private final String mPassword;

  Grant(String granteeId, byte granteeType, short grantedRights, String password)
  {
    mGranteeId = granteeId;
    mGranteeType = granteeType;
    mGrantedRights = grantedRights;
    mPassword = password;
  }

  public String getGranteeId()
  {
    return mGranteeId;
  }

  public byte getGranteeType()
  {
    return mGranteeType;
  }

  public short getGrantedRights()
  {
    return mGrantedRights;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public boolean hasGrantee()
  {
    return mGranteeId != null;
  }

  /*
   * The name of the account or group the grant is for; null where the id names neither.
   */
  public String getGranteeName()
  {
    if (mGranteeId == null)
    {
      return null;
    }
    Entry grantee = ProvisioningImp.sDirectory.mAccounts.get(mGranteeId);
    if (grantee == null)
    {
      grantee = ProvisioningImp.sDirectory.mGroups.get(mGranteeId);
    }
    return grantee == null ? null : grantee.getName();
  }
}
