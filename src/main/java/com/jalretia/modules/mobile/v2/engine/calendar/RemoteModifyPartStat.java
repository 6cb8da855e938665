/*
 * Handles one request per stream. It looks up the organizer's mailbox by account id and finds the
 * meeting by its UID. If the meeting is found, it changes the attendee's participation status. The
 * result goes back as a JSON header holding ok, plus an error text when the meeting is missing,
 * followed by the end-of-packet marker.
 */
package com.jalretia.modules.mobile.v2.engine.calendar;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.calendar.AttendeeInviteStatus;


/**
 * Sets, on the server of a meeting's organizer, the answer an attendee of another server gave: the
 * request names the organizer, the meeting (its UID), the attendee and the answer.
 */
public class RemoteModifyPartStat
{
  private final MailboxManager mMailboxManager;

  @Inject
  public RemoteModifyPartStat(MailboxManager mailboxManager)
  {
    mMailboxManager = mailboxManager;
  }

  public static String name()
  {
    return "remoteModifyPartStat";
  }

  public void exec(ZELinkStream stream, JSONObject request, Provisioning provisioning) throws Exception
  {
    Account organizer = provisioning.getAccountById(request.getString("accountId"));
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(organizer);
    CalendarItem item = mailbox.getCalendarItemByUid(mailbox.newOperationContext(), request.getString("uid"));
    JSONObject response = new JSONObject();
    if (item == null)
    {
      response.put("ok", false).put("error", "No meeting " + request.getString("uid"));
    }
    else
    {
      // A missing instanceId defaults to 0. partStat must match an AttendeeInviteStatus constant
      // name exactly; otherwise valueOf throws and no reply is written.
      mailbox.modifyPartStat(mailbox.newOperationContext(), item.getId(), request.optLong("instanceId", 0L),
        request.getString("attendee"), AttendeeInviteStatus.valueOf(request.getString("partStat")));
      response.put("ok", true);
    }
    stream.writeHeader(response);
    stream.writeEndOfPacket();
  }
}
