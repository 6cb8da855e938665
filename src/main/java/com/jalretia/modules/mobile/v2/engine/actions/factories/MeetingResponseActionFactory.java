/*
 * Builds, per request, an Action that turns the numeric answer into a participation status, finds
 * the appointment from the request id, updates the user's status on it and encodes one
 * ResultMeetingResponseEvent. Each path that returns normally writes exactly one event: status 2
 * for an unusable answer or item, 3 when the update fails, 1 on success. Nothing runs until
 * execute is called; the captured arguments are read then.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.modules.mobile.v2.as.parsers.SendResponseData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.AttendeeInviteStatus;

/**
 * Answers MeetingResponse: the user's answer (1 accepted, 2 tentative, 3 declined) to a meeting
 * request, named by its invitation message or its appointment, is set as the user's participation
 * in the appointment.
 */
public class MeetingResponseActionFactory
{
  /**
   * Item type bytes used in execute: one is passed to the mailbox lookup, the other decides
   * whether the found item is the appointment itself.
   */
  private static final byte ANY_TYPE         = -1;
  private static final byte TYPE_APPOINTMENT = 11;
  /**
   * Status codes written into the result event: success, an answer or id that cannot be used, and
   * a failed update.
   */
  private static final int  STATUS_SUCCESS        = 1;
  private static final int  STATUS_INVALID_REQUEST = 2;
  private static final int  STATUS_SERVER_ERROR   = 3;

  @Inject
  public MeetingResponseActionFactory()
  {
  }

  public Action create(
    final Mailbox mailbox,
    final OperationContext operationContext,
    final int userResponse,
    final String requestId,
    final Optional<Long> instanceId,
    final Optional<SendResponseData> responseData,
    final Context context
  )
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        AttendeeInviteStatus partStat;
        // The answer is mapped before any mailbox access, so an unknown value such as 4 returns
        // status 2 without a lookup; 2, for example, becomes TENTATIVE.
        switch (userResponse)
        {
          case 1:
            partStat = AttendeeInviteStatus.ACCEPTED;
            break;
          case 2:
            partStat = AttendeeInviteStatus.TENTATIVE;
            break;
          case 3:
            partStat = AttendeeInviteStatus.DECLINED;
            break;
          default:
            new ResultMeetingResponseEvent(requestId, STATUS_INVALID_REQUEST, Optional.<String>empty()).encode(writer, encoder);
            return;
        }
        CalendarItem calendarItem;
        try
        {
          // The request id may name either the appointment or the invitation message; a message is
          // followed to its calendar item through getCalendarItemId. Any RuntimeException here,
          // including one from parsing the id, is reported as an invalid request, not a server
          // error.
          Item item = mailbox.getItemById(operationContext, ItemId.fromString(requestId).getItemId(), ANY_TYPE);
          calendarItem = item.getType() == TYPE_APPOINTMENT
            ? item.toCalendarItem()
            : mailbox.getCalendarItemById(operationContext, item.toMessage().getCalendarItemId());
        }
        catch (RuntimeException e)
        {
          new ResultMeetingResponseEvent(requestId, STATUS_INVALID_REQUEST, Optional.<String>empty()).encode(writer, encoder);
          return;
        }
        try
        {
          // The status is set under the account name taken from the context. Only RuntimeException
          // is caught; a checked exception leaves execute with no event written.
          mailbox.modifyPartStat(operationContext, calendarItem.getId(), instanceId.optValue(0L),
            context.getAccount().getName(), partStat);
        }
        catch (RuntimeException e)
        {
          ZELog.mobile.warn("Unable to answer meeting " + requestId + " of " + context.getAccount().getName() + ": " + e.getMessage());
          new ResultMeetingResponseEvent(requestId, STATUS_SERVER_ERROR, Optional.<String>empty()).encode(writer, encoder);
          return;
        }
        // A declined answer returns no calendar id; accepted or tentative returns the
        // appointment's id as encoded by ItemId.
        new ResultMeetingResponseEvent(requestId, STATUS_SUCCESS,
          userResponse == 3 ? Optional.<String>empty() : Optional.of(new ItemId(calendarItem.getId()).toString()))
          .encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "MeetingResponseAction { " + requestId + " }";
      }
    };
  }
}
