/* Stand-in for the host mail server's ZAL layer: WeekOfMonth, the week of a monthly recurrence.
 * On the mobile wire it is 1 to 4, or 5 for the last week; in the server's rules 1 to 4, or -1 for
 * the last week. */
package org.openzal.zal.calendar;

public enum WeekOfMonth
{
  FIRST(1),
  SECOND(2),
  THIRD(3),
  FOURTH(4),
  LAST(5);

  private final int mEasValue;

  WeekOfMonth(int easValue)
  {
    mEasValue = easValue;
  }

  public int toEAS()
  {
    return mEasValue;
  }

  public static WeekOfMonth fromEAS(int value)
  {
    for (WeekOfMonth week : values())
    {
      if (week.mEasValue == value)
      {
        return week;
      }
    }
    throw new IllegalArgumentException("invalid week of month " + value);
  }

  /** -1 (and 5) is the last week; a value outside -1..5 becomes the first week. */
  public static WeekOfMonth fromZimbra(int value)
  {
    if (value == -1 || value == 5)
    {
      return LAST;
    }
    if (value >= 1 && value <= 4)
    {
      return fromEAS(value);
    }
    return FIRST;
  }
}
