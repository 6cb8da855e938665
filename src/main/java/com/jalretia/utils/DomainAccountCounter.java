/*
 * Counts a domain's accounts by summing the per-class-of-service counts that Provisioning reports,
 * and reads the domain's configured account limit.
 */
package com.jalretia.utils;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DomainAccountCounter
{
  private final Domain       mDomain;
  private final Provisioning mProvisioning;

  public DomainAccountCounter(
    Domain domain,
    Provisioning provisioning)
  {
    mDomain = domain;
    mProvisioning = provisioning;
  }

  public long getAccountsOnDomain()
    throws ZimbraException
  {
    // Starts at zero, so a result with no per-class-of-service entries gives 0.
    long accountsOnDomain = 0;
    Provisioning.CountAccountResult result = mProvisioning.countAccount(mDomain);
    for( Provisioning.CountAccountByCos ccc: result.getCountAccountByCos() )
    {
      accountsOnDomain += ccc.getCount();
    }

    return accountsOnDomain;
  }

  public int getMaxAccountsOnDomain()
  {
    return mDomain.getDomainMaxAccounts();
  }
}
