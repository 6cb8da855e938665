/*
 * Assembles a new SyncEncoder for each request from calendar, task, email, note and contact
 * encoders, picking each version-dependent piece from the request's protocol version. The version
 * checks are captured once as booleans inside small lambdas, and each lambda writes its element
 * only when its flag allows. The email part comes from an injected factory. The calendar part is
 * built by createCalendarEncoder, which is also public and can be called on its own.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;

import java.util.List;

/**
 * Builds the Sync encoder for the protocol version of a request. Calendar type, leap month and
 * first day of week of recurrences exist from 14.0 (the first day from 14.1); attendee status and
 * type from 12.0.
 */
public class SyncEncoderFactoryImpl implements SyncEncoderFactory
{
  private static final int TAG_CALENDAR_CALENDAR_TYPE     = 0x437;
  private static final int TAG_CALENDAR_IS_LEAP_MONTH     = 0x438;
  private static final int TAG_CALENDAR_FIRST_DAY_OF_WEEK = 0x439;
  private static final int TAG_TASKS_CALENDAR_TYPE        = 0x924;
  private static final int TAG_TASKS_FIRST_DAY_OF_WEEK    = 0x926;
  private static final int TAG_CONTACTS_CATEGORIES        = 0x115;
  private static final int TAG_CONTACTS_CATEGORY          = 0x116;

  private final EmailApplicationDataEncoderFactory mEmailApplicationDataEncoderFactory;

  @Inject
  public SyncEncoderFactoryImpl(EmailApplicationDataEncoderFactory emailApplicationDataEncoderFactory)
  {
    mEmailApplicationDataEncoderFactory = emailApplicationDataEncoderFactory;
  }

  @Override
  public SyncEncoder create(Context context)
  {
    EasVersion version = context.getEasVersion();
    // Example: 14.0 gives from140 true and from141 false, so tasks write CalendarType and
    // IsLeapMonth but not FirstDayOfWeek; 12.1 writes none of the three and uses
    // BodyContentEncoder120.
    final boolean from140 = version.isAtLeast(EasVersion.EAS_140);
    final boolean from141 = version.isAtLeast(EasVersion.EAS_141);
    // The task and contact encoders share this body encoder instance, while createCalendarEncoder
    // builds its own.
    BodyContentEncoder bodyContentEncoder = from140 ? new BodyContentEncoder140() : new BodyContentEncoder120();

    CalendarApplicationDataEncoder calendarEncoder = createCalendarEncoder(context);

    TaskCalendarTypeEncoder taskCalendarType = (writer, type) -> {
      if (from140)
      {
        writer.writeTagWithContent(TAG_TASKS_CALENDAR_TYPE, type.toCode());
      }
    };
    // Before 14.0 the leap month becomes a no-op lambda instead of a TaskIsLeapMonthEncoder, so
    // the task encoder always receives a non-null encoder.
    IsLeapMonthEncoder taskLeapMonth = from140 ? new TaskIsLeapMonthEncoder() : (writer, isLeapMonth) -> { };
    FirstDayOfWeekEncoder taskFirstDay = (writer, firstDayOfWeek) -> {
      if (from141)
      {
        writer.writeTagWithContent(TAG_TASKS_FIRST_DAY_OF_WEEK, firstDayOfWeek);
      }
    };
    TaskApplicationDataEncoder taskEncoder = new TaskApplicationDataEncoder(
      new TaskPriorityEncoder(),
      new TaskSensitivityEncoder(),
      new TaskRecurrenceDataEncoder(new TaskRecurrenceTypeEncoder(), taskCalendarType, new RecurrenceRegenerateEncoder(),
        new TaskDayOfWeekEncoder(), new TaskMonthOfYearEncoder(), new WeekOfMonthTasksEncoder(), taskLeapMonth, taskFirstDay),
      bodyContentEncoder
    );

    // Contact categories come from the static helper below by method reference and do not depend
    // on the version.
    ContactApplicationDataEncoder contactEncoder = new ContactApplicationDataEncoderImpl(
      bodyContentEncoder,
      SyncEncoderFactoryImpl::encodeContactCategories
    );

    // The email encoder is created per context by the injected factory; the note encoder takes no
    // version.
    return new SyncEncoder(
      calendarEncoder,
      taskEncoder,
      mEmailApplicationDataEncoderFactory.create(context),
      new NoteApplicationDataEncoder(),
      contactEncoder
    );
  }

  /**
   * The encoder of appointments for the protocol version of a request.
   */
  public CalendarApplicationDataEncoder createCalendarEncoder(Context context)
  {
    // Recomputes the version flags rather than taking them from create, because this public method
    // receives only the context.
    EasVersion version = context.getEasVersion();
    final boolean from140 = version.isAtLeast(EasVersion.EAS_140);
    final boolean from141 = version.isAtLeast(EasVersion.EAS_141);
    BodyContentEncoder bodyContentEncoder = from140 ? new BodyContentEncoder140() : new BodyContentEncoder120();

    IsLeapMonthEncoder calendarLeapMonth = (writer, isLeapMonth) -> {
      if (from140)
      {
        writer.writeTagWithContent(TAG_CALENDAR_IS_LEAP_MONTH, isLeapMonth);
      }
    };
    FirstDayOfWeekEncoder calendarFirstDay = (writer, firstDayOfWeek) -> {
      if (from141)
      {
        writer.writeTagWithContent(TAG_CALENDAR_FIRST_DAY_OF_WEEK, firstDayOfWeek);
      }
    };
    // All three lambdas write under calendar tags, which differ from the task tags used in create.
    AppointmentCalendarTypeEncoder calendarType = (writer, type) -> {
      if (from140)
      {
        writer.writeTagWithContent(TAG_CALENDAR_CALENDAR_TYPE, type.toCode());
      }
    };
    // The last argument is true for 12.0 and later.
    return new CalendarApplicationDataEncoderImpl(
      new CalendarTimezoneEncoder(),
      new CalendarTimeEncoder(),
      new CalendarOrganizerEncoder(),
      new CalendarRecurrenceEncoder(calendarType, new CalendarRecurrenceTypeEncoder(), new CalendarMonthOfYearEncoder(),
        new CalendarDayOfWeekEncoder(), new WeekOfMonthCalendarEncoder(), calendarLeapMonth, calendarFirstDay),
      new CalendarSensitivityEncoder(),
      new BusyStatusEncoder(),
      bodyContentEncoder,
      version.isAtLeast(EasVersion.EAS_120)
    );
  }

  private static void encodeContactCategories(AsWriter writer, List<String> categories) throws java.io.IOException
  {
    // Null or empty categories write nothing, not even an empty Categories wrapper; otherwise each
    // entry becomes one Category, in list order, duplicates included.
    if (categories == null || categories.isEmpty())
    {
      return;
    }
    writer.writeTagWithContent(TAG_CONTACTS_CATEGORIES);
    for (String category : categories)
    {
      writer.writeTagWithContent(TAG_CONTACTS_CATEGORY, category);
    }
    writer.writeEndTag();
  }
}
