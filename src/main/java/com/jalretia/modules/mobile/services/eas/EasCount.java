/*
 * Immutable value pairing an id and a year with a mailbox count. max raises the count without
 * changing the id or year, and equality and hashing cover all three fields.
 */
package com.jalretia.modules.mobile.services.eas;

class EasCount
{
  private final String mUniqueId;
  private final int    mYear;
  private final long   mNumActiveMailboxes;

  public String getUniqueId()
  {
    return mUniqueId;
  }

  public int getYear()
  {
    return mYear;
  }

  public long getNumActiveMailboxes()
  {
    return mNumActiveMailboxes;
  }

  EasCount(String uniqueId, int year, long numActiveMailboxes)
  {
    mUniqueId = uniqueId;
    mYear = year;
    mNumActiveMailboxes = numActiveMailboxes;
  }

  /**
   * Returns this instance when the new count is equal or lower, e.g. stored 40 with current 35
   * stays 40, while current 50 yields a new instance holding 50.
   */
  public EasCount max(long currentActiveEasMailboxes)
  {
    if (currentActiveEasMailboxes > mNumActiveMailboxes) {
      return new EasCount(mUniqueId, mYear, currentActiveEasMailboxes);
    }else{
      return this;
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    EasCount easCount = (EasCount) o;

    if (mYear != easCount.mYear)
    {
      return false;
    }
    if (mNumActiveMailboxes != easCount.mNumActiveMailboxes)
    {
      return false;
    }
    return mUniqueId.equals(easCount.mUniqueId);

  }

  @Override
  public int hashCode()
  {
    int result = mUniqueId.hashCode();
    result = 31 * result + mYear;
    // Folds the 64-bit count into an int by XORing its high and low halves, so any count below
    // 2^32 contributes itself, e.g. 5 gives 5.
    result = 31 * result + (int) (mNumActiveMailboxes ^ (mNumActiveMailboxes >>> 32));
    return result;
  }
}
