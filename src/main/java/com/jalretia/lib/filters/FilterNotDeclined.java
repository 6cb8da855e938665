/*
 * Filters calendar items from one mailbox by the meeting status of their default invite. Guice
 * supplies the invite extractor, and the mailbox and operation context are assisted parameters
 * given when the filter is created. For each item, filterOut loads the live item by id and
 * converts it to an appointment. It then extracts the event data and excludes items whose meeting
 * status is present and different from MEETING_RECEIVED_AND_CANCELLED. Other items reach the child
 * filter.
 */
package com.jalretia.lib.filters;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.RecurrenceTypeNotSupported;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.modules.mobile.v2.engine.actions.utils.FullInviteExtractor;

import java.io.IOException;

import javax.mail.MessagingException;

import org.openzal.zal.Appointment;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Filter;

public class FilterNotDeclined implements Filter<ItemInfo> {

  private FullInviteExtractor mFullInviteExtractor;
  private Mailbox mMailbox;
  private OperationContext mZOperationContext;
  private Filter<ItemInfo> mChildFilter;

  @Inject
  public FilterNotDeclined(
    final FullInviteExtractor fullInviteExtractor,
    @Assisted Mailbox mailbox,
    @Assisted OperationContext zOperationContext
  ) {
    mFullInviteExtractor = fullInviteExtractor;
    mMailbox = mailbox;
    mZOperationContext = zOperationContext;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    // The lookup and the appointment conversion sit outside the try, so their exceptions propagate
    // to the caller instead of being swallowed.
    Item itemById = mMailbox.getItemById( mZOperationContext, itemInfo.itemId, (byte)-1);
    Appointment appointment = itemById.toAppointment();
    try {
      CalendarEventData calendarEventData =
        mFullInviteExtractor.extractInfoForSingleInvite(
        appointment,
        appointment.getDefaultInviteOrNull()
      );

      // An item whose event data has no meeting status is passed to the child.
      Optional<CalendarMeetingStatus> meetingStatus = calendarEventData.getMeetingStatus();
      // only items without a meeting status or received and cancelled pass on to the child filter
      if( meetingStatus.hasValue() &&
          !meetingStatus.getValue().equals( CalendarMeetingStatus.MEETING_RECEIVED_AND_CANCELLED )
      ) {
        return true;
      }

    } catch (RecurrenceTypeNotSupported  | IOException | MessagingException e) {
    }
    return mChildFilter.filterOut( itemInfo );
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter) {
    mChildFilter = filter;
  }
}
