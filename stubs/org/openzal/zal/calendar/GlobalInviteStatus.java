/* Stand-in for the host mail server's ZAL layer: GlobalInviteStatus, the status of a whole
 * appointment or task, with its iCalendar STATUS value. */
package org.openzal.zal.calendar;

public enum GlobalInviteStatus
{
  APPOINTMENT_NEED_ACTION("NEEDS-ACTION"),
  APPOINTMENT_CONFIRMED("CONFIRMED"),
  APPOINTMENT_CANCELLED("CANCELLED"),
  TASK_COMPLETED("COMPLETED");

  private final String mICalValue;

  GlobalInviteStatus(String iCalValue)
  {
    mICalValue = iCalValue;
  }

  String toICal()
  {
    return mICalValue;
  }

  static GlobalInviteStatus fromICal(String value)
  {
    for (GlobalInviteStatus status : values())
    {
      if (status.mICalValue.equalsIgnoreCase(value))
      {
        return status;
      }
    }
    return APPOINTMENT_CONFIRMED;
  }
}
