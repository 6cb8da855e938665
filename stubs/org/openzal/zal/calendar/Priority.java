/* Stand-in for the host mail server's ZAL layer: Priority, the importance of a task, with its
 * iCalendar PRIORITY number. */
package org.openzal.zal.calendar;

public enum Priority
{
  HIGH(1),
  MEDIUM(5),
  LOW(9);

  private final int mICalValue;

  Priority(int iCalValue)
  {
    mICalValue = iCalValue;
  }

  int toICal()
  {
    return mICalValue;
  }

  /** iCalendar 1-4 is high, 5 (and 0, undefined) medium, 6-9 low. */
  static Priority fromICal(int value)
  {
    if (value >= 1 && value <= 4)
    {
      return HIGH;
    }
    if (value >= 6)
    {
      return LOW;
    }
    return MEDIUM;
  }
}
