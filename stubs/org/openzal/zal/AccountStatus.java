/*
 * Stand-in for the host mail server's ZAL layer: AccountStatus, the state of an account
 * (its zimbraAccountStatus attribute).
 */
package org.openzal.zal;

public class AccountStatus
{
  public static final String ACCOUNT_STATUS_ACTIVE = "active";
  public static final String ACCOUNT_STATUS_MAINTENANCE = "maintenance";
  public static final String ACCOUNT_STATUS_LOCKED = "locked";
  public static final String ACCOUNT_STATUS_LOCKOUT = "lockout";

  public static final AccountStatus active = new AccountStatus(ACCOUNT_STATUS_ACTIVE);
  public static final AccountStatus maintenance = new AccountStatus(ACCOUNT_STATUS_MAINTENANCE);

  private final String mStatus;

  public AccountStatus(String status)
  {
    mStatus = status;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof AccountStatus && mStatus.equals(((AccountStatus) other).mStatus);
  }

  @Override
  public int hashCode()
  {
    return mStatus.hashCode();
  }

  @Override
  public String toString()
  {
    return mStatus;
  }
}
