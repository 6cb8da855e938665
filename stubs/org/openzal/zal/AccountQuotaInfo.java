/*
 * Stand-in for the host mail server's ZAL layer: AccountQuotaInfo, an account's name, id, used
 * space and quota.
 */
package org.openzal.zal;

public class AccountQuotaInfo
{
  private final String mName;
  private final String mId;
  private final long   mQuotaUsed;
  private final long   mQuotaLimit;

  AccountQuotaInfo(String name, String id, long quotaUsed, long quotaLimit)
  {
    mName = name;
    mId = id;
    mQuotaUsed = quotaUsed;
    mQuotaLimit = quotaLimit;
  }

  public String getName()
  {
    return mName;
  }

  public String getId()
  {
    return mId;
  }

  public long getQuotaUsed()
  {
    return mQuotaUsed;
  }

  public long getQuotaLimit()
  {
    return mQuotaLimit;
  }
}
