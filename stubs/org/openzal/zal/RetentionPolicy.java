/*
 * Stand-in for the host mail server's ZAL layer: RetentionPolicy, the keep and purge rules of a
 * folder, as lifetimes ("30d") of kept and of purged items; a policy with neither is not set.
 */
package org.openzal.zal;

public class RetentionPolicy
{
  private final String mKeepLifetime;
  private final String mPurgeLifetime;

  RetentionPolicy()
  {
    this(null, null);
  }

  RetentionPolicy(String keepLifetime, String purgeLifetime)
  {
    mKeepLifetime = keepLifetime;
    mPurgeLifetime = purgeLifetime;
  }

  public boolean isSet()
  {
    return mKeepLifetime != null || mPurgeLifetime != null;
  }
}
