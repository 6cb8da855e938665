/*
 * Stand-in for the host mail server's ZAL layer: OperationContext, who a mailbox operation is done
 * for, and whether as an administrator.
 */
package org.openzal.zal;

public class OperationContext
{
  private final Account mAccount;
  private final boolean mAdmin;

  public OperationContext(Account account)
  {
    this(account, false);
  }

  public OperationContext(Account account, boolean admin)
  {
    mAccount = account;
    mAdmin = admin;
  }

  boolean isAdmin()
  {
    return mAdmin;
  }

  String getAccountId()
  {
    return mAccount == null ? null : mAccount.getId();
  }
}
