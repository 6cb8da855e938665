/* Stand-in for the host mail server's ZAL layer: Sensitivity, who may see an appointment or task,
 * with its iCalendar CLASS value. */
package org.openzal.zal.calendar;

public enum Sensitivity
{
  PUBLIC("PUBLIC"),
  PERSONAL("PERSONAL"),
  PRIVATE("PRIVATE"),
  CONFIDENTIAL("CONFIDENTIAL");

  private final String mICalValue;

  Sensitivity(String iCalValue)
  {
    mICalValue = iCalValue;
  }

  String toICal()
  {
    return mICalValue;
  }

  static Sensitivity fromICal(String value)
  {
    for (Sensitivity sensitivity : values())
    {
      if (sensitivity.mICalValue.equalsIgnoreCase(value))
      {
        return sensitivity;
      }
    }
    return PUBLIC;
  }
}
