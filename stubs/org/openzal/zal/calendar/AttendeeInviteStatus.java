/* Stand-in for the host mail server's ZAL layer: AttendeeInviteStatus, an attendee's answer to an
 * invite, with its iCalendar PARTSTAT value. */
package org.openzal.zal.calendar;

public enum AttendeeInviteStatus
{
  NEEDS_ACTION("NEEDS-ACTION"),
  ACCEPTED("ACCEPTED"),
  DECLINED("DECLINED"),
  TENTATIVE("TENTATIVE"),
  DEFERRED("DELEGATED"),
  WAITING("IN-PROCESS");

  private final String mICalValue;

  AttendeeInviteStatus(String iCalValue)
  {
    mICalValue = iCalValue;
  }

  public String toICal()
  {
    return mICalValue;
  }

  /**
   * The status of an iCalendar PARTSTAT value; an unknown or missing value is NEEDS-ACTION, the
   * iCalendar default.
   */
  public static AttendeeInviteStatus fromICal(String value)
  {
    if (value != null)
    {
      for (AttendeeInviteStatus status : values())
      {
        if (status.mICalValue.equalsIgnoreCase(value.trim()))
        {
          return status;
        }
      }
    }
    return NEEDS_ACTION;
  }
}
