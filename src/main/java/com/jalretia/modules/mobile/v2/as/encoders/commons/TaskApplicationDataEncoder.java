/*
 * Writes one task's data to an AsWriter as a flat series of tagged values, using the constants
 * below as tag identifiers. encode reads each optional field of TaskEventData and skips any that
 * are absent. It hands priority, sensitivity, recurrence and body content to the four encoders
 * supplied to the constructor, so the output order is the order of the statements in encode.
 * Categories are written here as a nested block opened by a tag without content and closed by
 * writeEndTag. The four encoders are the only state the class holds.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.modules.mobile.v2.as.events.data.TaskEventData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

public class TaskApplicationDataEncoder {
  private static final int TAG_SUBJECT = 2336;
  private static final int TAG_START_DATE = 2334;
  private static final int TAG_DUE_DATE = 2316;
  private static final int TAG_UTC_DUE_DATE = 2317;
  private static final int TAG_UTC_START_DATE = 2335;
  private static final int TAG_COMPLETE = 2314;
  private static final int TAG_CATEGORIES = 2312;
  private static final int TAG_CATEGORY = 2313;
  private static final int TAG_DATE_COMPLETED = 2315;

  private static final int TAG_REMINDER_SET = 2331;
  private static final int TAG_REMINDER_TIME = 2332;

  private final TaskPriorityEncoder           mTaskPriorityEncoder;
  private final TaskSensitivityEncoder        mTaskSensitivityEncoder;
  private final TaskRecurrenceDataEncoder     mTaskRecurrenceDataEncoder;
  private final BodyContentEncoder            mBodyContentEncoder;

  public TaskApplicationDataEncoder(
    TaskPriorityEncoder taskPriorityEncoder,
    TaskSensitivityEncoder taskSensitivityEncoder,
    TaskRecurrenceDataEncoder taskRecurrenceDataEncoder,
    BodyContentEncoder bodyContentEncoder
  )
  {
    mTaskPriorityEncoder = taskPriorityEncoder;
    mTaskSensitivityEncoder = taskSensitivityEncoder;
    mTaskRecurrenceDataEncoder = taskRecurrenceDataEncoder;
    mBodyContentEncoder = bodyContentEncoder;
  }

  @Override
  public String toString()
  {
    // Each nested encoder's own toString is indented by replacing every newline with a newline
    // plus two spaces, so multi-line nested output lines up under this class's name.
    return (this.getClass().getSimpleName())+" {\n  "+
      mTaskPriorityEncoder.toString().replaceAll("\n", "\n  ")+"\n  "+
      mTaskSensitivityEncoder.toString().replaceAll("\n", "\n  ")+"\n  "+
      mTaskRecurrenceDataEncoder.toString().replaceAll("\n", "\n  ")+"\n  "+
      mBodyContentEncoder.toString().replaceAll("\n", "\n  ")+"\n"+
    "}";
  }

  public void encode(AsWriter aStream, TaskEventData aTask, BodyPreference aBodyPreference) throws IOException
  {
    // Each date is written twice from the same stored value: under the UTC tag through the
    // two-argument toStringDate, and under the plain tag formatted in
    // ZEUtils.SYSTEM_DEFAULT_ZONE_ID.
    if (aTask.getStartDate().hasValue()) {
      aStream.writeTagWithContent(TAG_UTC_START_DATE, ZEUtils.toStringDate(aTask.getStartDate().getValue(), false));
      aStream.writeTagWithContent(TAG_START_DATE, ZEUtils.toStringDate(aTask.getStartDate().getValue(), false, ZEUtils.SYSTEM_DEFAULT_ZONE_ID));
    }

    if(aTask.getDueDate().hasValue())
    {
      aStream.writeTagWithContent(TAG_UTC_DUE_DATE, ZEUtils.toStringDate(aTask.getDueDate().getValue(), false));
      aStream.writeTagWithContent(TAG_DUE_DATE, ZEUtils.toStringDate(aTask.getDueDate().getValue(), false, ZEUtils.SYSTEM_DEFAULT_ZONE_ID));
    }

    // The completion flag is always written, even when it is false.
    aStream.writeTagWithContent(TAG_COMPLETE, aTask.isCompleted());

    // The completion date is sent only when it has a value and its epoch milliseconds are
    // positive, so a value at or before the epoch (for example 0 ms) is left out.
    if(aTask.getDateCompleted().hasValue() && ZEUtils.toEpochMillis(aTask.getDateCompleted().getValue()) > 0) {
      aStream.writeTagWithContent(TAG_DATE_COMPLETED, ZEUtils.toStringDate(aTask.getDateCompleted().getValue(), false));
    }

    if (aTask.getSubject().hasValue()) {
      aStream.writeTagWithContent(TAG_SUBJECT, aTask.getSubject().getValue());
    }

    // A missing body falls back to the empty string, and the same text is passed in both body
    // arguments, so encodePlainOrHtml decides the output form using aBodyPreference.
    mBodyContentEncoder.encodePlainOrHtml(aStream, aTask.getBody().optValue(""), aTask.getBody().optValue(""), aBodyPreference);

    // Importance is written only when present; TaskPriorityEncoder throws for a priority it does
    // not map.
    if(aTask.getImportance().hasValue())
    {
      mTaskPriorityEncoder.encode(aStream, aTask.getImportance().getValue());
    }

    if(aTask.getRecurrence().hasValue())
    {
      mTaskRecurrenceDataEncoder.encode(aStream, aTask.getRecurrence().getValue());
    }
    // Reminder tags appear only when a reminder is set. The time is added only if it also has a
    // value, so a set reminder without a time produces TAG_REMINDER_SET alone.
    if(aTask.isReminderSet())
    {
      aStream.writeTagWithContent(TAG_REMINDER_SET, aTask.isReminderSet());
      if(aTask.isReminderSet()) {
        if (aTask.getReminderTime().hasValue()) {
          aStream.writeTagWithContent(TAG_REMINDER_TIME, ZEUtils.toStringDate(aTask.getReminderTime().getValue(), false));
        }
      }
    }

    if (aTask.getSensitivity().hasValue()) {
      mTaskSensitivityEncoder.encode(aStream, aTask.getSensitivity().getValue());
    }
    // TAG_CATEGORIES opens a block with one TAG_CATEGORY per entry, and the writeEndTag after the
    // loop closes that block so the nesting stays balanced.
    if(aTask.hasCategories())
    {
      aStream.writeTagWithContent(TAG_CATEGORIES);
      for(String category : aTask.getCategories())
      {
        aStream.writeTagWithContent(TAG_CATEGORY, category);
      }
      aStream.writeEndTag();
    }
  }
}
