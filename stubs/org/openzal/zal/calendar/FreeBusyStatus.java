/* Stand-in for the host mail server's ZAL layer: FreeBusyStatus, how an appointment shows in
 * free/busy, with its iCalendar FBTYPE value. */
package org.openzal.zal.calendar;

public enum FreeBusyStatus
{
  Free("FREE"),
  Busy("BUSY"),
  BusyTentative("BUSY-TENTATIVE"),
  BusyUnavailable("BUSY-UNAVAILABLE"),
  NoData(null);

  private final String mICalValue;

  FreeBusyStatus(String iCalValue)
  {
    mICalValue = iCalValue;
  }

  String toICal()
  {
    return mICalValue;
  }

  static FreeBusyStatus fromICal(String value)
  {
    for (FreeBusyStatus status : values())
    {
      if (status.mICalValue != null && status.mICalValue.equalsIgnoreCase(value))
      {
        return status;
      }
    }
    return NoData;
  }
}
