/*
 * Stand-in for the host mail server's ZAL layer: Signature, one of the mail signatures of an
 * account.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Map;

public class Signature extends Entry
{
  private final Account mAccount;

  Signature(Account account, Map<String, ?> attrs)
  {
    super(attrs);
    mAccount = account;
  }

  @Override
  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraSignatureId, false);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_zimbraSignatureName, false);
  }

  @Override
  public TargetType getEntryType()
  {
    return mAccount.getEntryType();
  }
}
