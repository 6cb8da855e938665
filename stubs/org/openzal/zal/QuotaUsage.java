/*
 * Stand-in for the host mail server's ZAL layer: QuotaUsage, an account's name, id, used space and
 * quota.
 */
package org.openzal.zal;

public class QuotaUsage
{
  private final String mName;
  private final String mId;
  private final long   mUsed;
  private final long   mLimit;

  public QuotaUsage(String name, String id, long used, long limit)
  {
    mName = name;
    mId = id;
    mUsed = used;
    mLimit = limit;
  }

  public String getName()
  {
    return mName;
  }

  public String getId()
  {
    return mId;
  }

  public long getUsed()
  {
    return mUsed;
  }

  public long getLimit()
  {
    return mLimit;
  }
}
