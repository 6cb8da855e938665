/* Stand-in for the host mail server's ZAL layer: Attendee, one person (or the organizer) of an
 * appointment: address, name, answer and role. */
package org.openzal.zal.calendar;

public class Attendee
{
  private final String               mAddress;
  private final String               mName;
  private final AttendeeInviteStatus mStatus;
  private final AttendeeType         mType;
  private final Boolean              mRsvp;

  public Attendee(String address, String name, AttendeeInviteStatus status, AttendeeType type)
  {
    this(address, name, status, type, null);
  }

  public Attendee(String address, String name, AttendeeInviteStatus status, AttendeeType type, Boolean rsvp)
  {
    mAddress = address;
    mName = name;
    mStatus = status;
    mType = type;
    mRsvp = rsvp;
  }

  public String getAddress()
  {
    return mAddress;
  }

  public String getName()
  {
    return mName;
  }

  public AttendeeInviteStatus getStatus()
  {
    return mStatus;
  }

  public AttendeeType getType()
  {
    return mType;
  }

  Boolean getRsvp()
  {
    return mRsvp;
  }

  @Override
  public String toString()
  {
    return mName == null ? mAddress : mName + " <" + mAddress + ">";
  }
}
