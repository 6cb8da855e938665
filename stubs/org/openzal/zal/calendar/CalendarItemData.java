/* Stand-in for the host mail server's ZAL layer: CalendarItemData, one invite of a calendar item
 * to store, with the message (if any) it is stored with. */
package org.openzal.zal.calendar;

import org.openzal.zal.ParsedMessage;

public class CalendarItemData
{
  private final Invite        mInvite;
  private final ParsedMessage mParsedMessage;

  public CalendarItemData(Invite invite, ParsedMessage parsedMessage)
  {
    mInvite = invite;
    mParsedMessage = parsedMessage;
  }

  public Invite getInvite()
  {
    return mInvite;
  }

  public ParsedMessage getParsedMessage()
  {
    return mParsedMessage;
  }
}
