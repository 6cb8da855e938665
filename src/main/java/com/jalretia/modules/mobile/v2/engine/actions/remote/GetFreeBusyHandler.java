package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

/**
 * Answers another server asking when an account of this server is busy between two times (in
 * milliseconds): the occurrences of the appointments of its calendar that overlap the period,
 * with their free/busy status.
 */
public class GetFreeBusyHandler
{
  static final String ACTION = "getFreeBusy";

  private static final byte APPOINTMENT      = 11;
  private static final int  CALENDAR_FOLDER = 10;

  private final Provisioning   mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public GetFreeBusyHandler(Provisioning provisioning, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  public boolean match(String action)
  {
    return ACTION.equals(action);
  }

  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    Account account = mProvisioning.getAccountById(request.getString("accountId"));
    long start = request.getLong("start");
    long end = request.getLong("end");
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    OperationContext operationContext = mailbox.newOperationContext();
    JSONArray busy = new JSONArray();
    for (Integer id : mailbox.listItemIds(operationContext, APPOINTMENT, CALENDAR_FOLDER))
    {
      Item item = mailbox.getItemById(operationContext, id, APPOINTMENT);
      // each occurrence of a series in the period, with its exception's times and status
      for (CalendarItem.Instance instance : item.toCalendarItem().expandInstances(start, end))
      {
        busy.put(new JSONObject()
          .put("start", instance.getStart())
          .put("end", instance.getEnd())
          .put("status", String.valueOf(instance.getInvite().getFreeBusy())));
      }
    }
    stream.writeHeader(new JSONObject().put("ok", true).put("busy", busy));
    stream.writeEndOfPacket();
  }
}
