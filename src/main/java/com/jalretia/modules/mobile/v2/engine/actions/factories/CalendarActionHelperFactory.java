/*
 * Creates a CalendarActionHelper per calendar change, pairing the mailbox and sync state of the
 * current collection with four collaborators injected once.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.engine.actions.CalendarActionHelper;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.modules.mobile.v2.engine.calendar.CalendarRecurrenceConverter;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.mime.AttachmentDataComputer;

import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.Clock;

/**
 * Gives a calendar change its helper, bound to the mailbox and the sync state being built.
 */
public class CalendarActionHelperFactory
{
  /**
   * Injected once, and the same instances are handed to every helper this factory creates.
   */
  private final DescriptionExtractor        mDescriptionExtractor;
  private final CalendarRecurrenceConverter mCalendarRecurrenceConverter;
  private final Clock                       mClock;
  private final AttachmentDataComputer      mAttachmentDataComputer;

  @Inject
  public CalendarActionHelperFactory(
    DescriptionExtractor descriptionExtractor,
    CalendarRecurrenceConverter calendarRecurrenceConverter,
    Clock clock,
    AttachmentDataComputer attachmentDataComputer
  )
  {
    mDescriptionExtractor = descriptionExtractor;
    mCalendarRecurrenceConverter = calendarRecurrenceConverter;
    mClock = clock;
    mAttachmentDataComputer = attachmentDataComputer;
  }

  /**
   * Each call builds a new helper; only the mailbox and sync state vary between calls, and the
   * remaining constructor arguments are this factory's fields.
   */
  public CalendarActionHelper create(Mailbox mailbox, SyncStateWritable syncState, CalendarCommandData calendarCommandData)
  {
    return new CalendarActionHelper(mailbox, syncState, mDescriptionExtractor, mCalendarRecurrenceConverter, mClock,
      mAttachmentDataComputer);
  }
}
