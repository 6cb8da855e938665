/*
 * Stand-in for a class of the host mail server that the code names: LicenseManager, the server's
 * licence bookkeeping. It counts the accounts of the directory; it grants nothing.
 */
package com.zimbra.cs.license;

import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.SimpleVisitor;

import java.util.concurrent.atomic.AtomicLong;

public class LicenseManager
{
  private static final LicenseManager sInstance = new LicenseManager();

  public static LicenseManager getInstance()
  {
    return sInstance;
  }

  /*
   * The accounts that are neither system accounts nor system resources.
   */
  public long getAccountCount()
  {
    final AtomicLong count = new AtomicLong();
    new ProvisioningImp().visitAllAccounts(new SimpleVisitor<Account>()
    {
      @Override
      public void visit(Account account)
      {
        if (!account.isIsSystemAccount() && !account.isIsSystemResource())
        {
          count.incrementAndGet();
        }
      }
    });
    return count.get();
  }
}
