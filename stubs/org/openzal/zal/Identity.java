/*
 * Stand-in for the host mail server's ZAL layer: Identity, one of the sender identities of an
 * account.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import javax.mail.internet.InternetAddress;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Reads its id, name and from address from preference attributes, and reports its account's entry
 * type.
 */
public class Identity extends Entry
{
  private final Account mAccount;

  Identity(Account account, Map<String, ?> attrs)
  {
    super(attrs);
    mAccount = account;
  }

  @Override
  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefIdentityId, false);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefIdentityName, false);
  }

  public InternetAddress getFriendlyEmailAddress()
  {
    try
    {
      return new InternetAddress(getAttr(ProvisioningImp.A_zimbraPrefFromAddress, false),
        getAttr(ProvisioningImp.A_zimbraPrefFromDisplay, false), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public TargetType getEntryType()
  {
    return mAccount.getEntryType();
  }
}
