/* Stand-in for the host mail server's ZAL layer: RecurrenceId, which occurrence of a recurring
 * series an exception replaces, as its original start in UTC epoch milliseconds. */
package org.openzal.zal.calendar;

public class RecurrenceId
{
  private final long mExceptionStartTimeUtc;

  public RecurrenceId(long exceptionStartTimeUtc)
  {
    mExceptionStartTimeUtc = exceptionStartTimeUtc;
  }

  public long getExceptionStartTimeUtc()
  {
    return mExceptionStartTimeUtc;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof RecurrenceId && ((RecurrenceId) o).mExceptionStartTimeUtc == mExceptionStartTimeUtc;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(mExceptionStartTimeUtc);
  }

  @Override
  public String toString()
  {
    return java.time.Instant.ofEpochMilli(mExceptionStartTimeUtc).toString();
  }
}
