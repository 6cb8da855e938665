/*
 * Builds the events a device is sent for mailbox items. itemType maps the numeric item type to an
 * item kind, and the three create methods share that switch, differing only in the event class
 * that wraps the data; each kind has its own get...Data method that reads the item. Emails carry
 * their text, raw MIME and attachment list, plus meeting request data from the linked calendar
 * item when the message holds an invitation. Appointments go through FullInviteExtractor.
 * collectAttachments names each attachment by its part position, and findPart resolves the same
 * position back to the part.
 */
package com.jalretia.modules.mobile.v2.engine.actions.utils;

import com.jalretia.lib.ZEUtils;
import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.events.AddNewCalendarEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewContactEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewEmailEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewNoteEvent;
import com.jalretia.modules.mobile.v2.as.events.AddNewTaskEvent;
import com.jalretia.modules.mobile.v2.as.events.CalendarFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeCalendarEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeContactEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeEmailEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeNoteEvent;
import com.jalretia.modules.mobile.v2.as.events.ChangeTaskEvent;
import com.jalretia.modules.mobile.v2.as.events.ContactFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.Event;
import com.jalretia.modules.mobile.v2.as.events.NoteFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.TaskFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.data.AttachmentEventData;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.events.data.MeetingRequestEventData;
import com.jalretia.modules.mobile.v2.as.events.data.NoteEventData;
import com.jalretia.modules.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.modules.mobile.v2.as.events.data.TaskEventData;
import com.jalretia.modules.mobile.v2.as.events.types.MailAction;
import com.jalretia.modules.mobile.v2.as.events.types.MailPriority;
import com.jalretia.modules.mobile.v2.as.events.types.SMimeType;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.modules.mobile.v2.as.encoders.commons.BusyStatusEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.CalendarSensitivityEncoder;
import com.jalretia.modules.mobile.v2.engine.calendar.CalendarRecurrenceConverter;
import com.jalretia.modules.mobile.v2.engine.calendar.ICalTz;
import com.jalretia.modules.mobile.v2.engine.mime.MimeMessageSyncHandler;
import com.jalretia.modules.mobile.v2.engine.mime.MimeTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Contact;
import org.openzal.zal.Flag;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.Note;
import org.openzal.zal.calendar.Invite;

/**
 * Turns the items of a mailbox into what a device is sent about them: the new item, the changed
 * item or the item it asked for, with the data of its kind (email, contact, appointment, task or
 * note). Attachments are named by AttachmentFileReference, whose part name is the position of the
 * part in the message ("2", "2.1" ...), as findPart resolves it.
 */
public class ItemInformationExtractor
{
  /**
   * Values compared with Item.getType() in itemType; any other value maps to ItemType.Unknown.
   */
  public static final byte TYPE_MESSAGE     = 5;
  public static final byte TYPE_CONTACT     = 6;
  public static final byte TYPE_NOTE        = 9;
  public static final byte TYPE_APPOINTMENT = 11;
  public static final byte TYPE_TASK        = 15;
  public static final byte TYPE_CHAT        = 16;

  /**
   * The first 16 bytes written into every id that globalObjId builds.
   */
  private static final byte[] GLOBAL_OBJ_ID_CLASS = {
    0x04, 0x00, 0x00, 0x00, (byte) 0x82, 0x00, (byte) 0xE0, 0x00, 0x74, (byte) 0xC5, (byte) 0xB7, 0x10, 0x1A, (byte) 0x82, (byte) 0xE0, 0x08 };

  private final FullInviteExtractor         mFullInviteExtractor;
  private final MimeTextExtractor           mMimeTextExtractor;
  private final CalendarRecurrenceConverter mCalendarRecurrenceConverter;

  @Inject
  public ItemInformationExtractor(
    FullInviteExtractor fullInviteExtractor,
    MimeTextExtractor mimeTextExtractor,
    CalendarRecurrenceConverter calendarRecurrenceConverter
  )
  {
    mFullInviteExtractor = fullInviteExtractor;
    mMimeTextExtractor = mimeTextExtractor;
    mCalendarRecurrenceConverter = calendarRecurrenceConverter;
  }

  /**
   * Messages and chats both map to Email, so both are sent with email data.
   */
  public static ItemType itemType(Item item)
  {
    switch (item.getType())
    {
      case TYPE_MESSAGE:
      case TYPE_CHAT:
        return ItemType.Email;
      case TYPE_CONTACT:
        return ItemType.Contacts;
      case TYPE_APPOINTMENT:
        return ItemType.Calendar;
      case TYPE_TASK:
        return ItemType.Tasks;
      case TYPE_NOTE:
        return ItemType.Note;
      default:
        return ItemType.Unknown;
    }
  }

  /**
   * Any type that itemType reports as Unknown raises IllegalArgumentException, here and in the two
   * methods below.
   */
  public Event createAddEvent(Mailbox mailbox, String serverId, Item item) throws Exception
  {
    switch (itemType(item))
    {
      case Email:
        return new AddNewEmailEvent(serverId, getEmailData(mailbox, serverId, item.toMessage()));
      case Contacts:
        return new AddNewContactEvent(serverId, getContactData(item.toContact()));
      case Calendar:
        return new AddNewCalendarEvent(serverId, getCalendarData(item.toCalendarItem()));
      case Tasks:
        return new AddNewTaskEvent(serverId, getTaskData(item.toCalendarItem()));
      case Note:
        return new AddNewNoteEvent(serverId, getNoteData(item.toNote()));
      default:
        throw new IllegalArgumentException("Unsupported item type " + item.getType());
    }
  }

  public Event createChangeEvent(Mailbox mailbox, String serverId, Item item) throws Exception
  {
    switch (itemType(item))
    {
      case Email:
        return new ChangeEmailEvent(serverId, getEmailData(mailbox, serverId, item.toMessage()));
      case Contacts:
        return new ChangeContactEvent(serverId, getContactData(item.toContact()));
      case Calendar:
        return new ChangeCalendarEvent(serverId, getCalendarData(item.toCalendarItem()));
      case Tasks:
        return new ChangeTaskEvent(serverId, getTaskData(item.toCalendarItem()));
      case Note:
        return new ChangeNoteEvent(serverId, getNoteData(item.toNote()));
      default:
        throw new IllegalArgumentException("Unsupported item type " + item.getType());
    }
  }

  /**
   * The answer to a device asking for one item, as found in the mailbox.
   */
  public Event createFetchEvent(Mailbox mailbox, String serverId, Item item) throws Exception
  {
    // Every kind answers with Success; only the task response takes its server id wrapped in an
    // Optional.
    switch (itemType(item))
    {
      case Email:
        return new EmailFetchResponseEvent(serverId, SyncStatus.Success, Optional.of(getEmailData(mailbox, serverId, item.toMessage())));
      case Contacts:
        return new ContactFetchResponseEvent(serverId, SyncStatus.Success, Optional.of(getContactData(item.toContact())));
      case Calendar:
        return new CalendarFetchResponseEvent(serverId, SyncStatus.Success, Optional.of(getCalendarData(item.toCalendarItem())));
      case Tasks:
        return new TaskFetchResponseEvent(Optional.of(serverId), SyncStatus.Success, Optional.of(getTaskData(item.toCalendarItem())));
      case Note:
        return new NoteFetchResponseEvent(serverId, SyncStatus.Success, Optional.of(getNoteData(item.toNote())));
      default:
        throw new IllegalArgumentException("Unsupported item type " + item.getType());
    }
  }

  public EmailEventData getEmailData(Mailbox mailbox, String serverId, Message message) throws MessagingException, IOException
  {
    // MimeTextExtractor gives the plain and HTML text, and the whole message is also serialized so
    // that ContentProvider can hand out the raw MIME.
    MimeMessage mime = message.getMimeMessage();
    MimeTextExtractor.MimeText text = mMimeTextExtractor.extract(new MimeMessageSyncHandler(mime));
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    mime.writeTo(raw);

    List<AttachmentEventData> attachments = new ArrayList<AttachmentEventData>();
    // Starting with an empty name makes the children of the top multipart "1", "2" and so on; a
    // message that is not multipart yields no attachments.
    collectAttachments(mime, "", mailbox.getAccountId(), serverId, attachments);

    // A missing subject is sent as an empty string, in both places where the subject is passed.
    String subject = message.getSubject() == null ? "" : message.getSubject();
    String[] tags = message.getTags();
    return new EmailEventData(
      addresses(mime.getRecipients(RecipientType.TO)),
      addresses(mime.getFrom()),
      addresses(mime.getRecipients(RecipientType.CC)),
      subject,
      text.htmlText,
      text.plainText,
      addresses(mime.getReplyTo()),
      !message.isUnread(),
      new ContentProvider(raw.toByteArray(), text.plainText, text.htmlText),
      Instant.ofEpochMilli(message.getDate()).atZone(ZoneOffset.UTC),
      importance(mime),
      (message.getFlagBitmask() & Flag.BITMASK_FLAGGED) != 0,
      false,
      message.getConversationId(),
      tags == null ? Collections.<String>emptyList() : Arrays.asList(tags),
      attachments,
      meetingRequest(mailbox, message, mime),
      Optional.<MailAction>empty(),
      Optional.of(subject),
      Optional.of(SMimeType.getType(mime.getContentType())),
      Optional.<List<ZonedDateTime>>empty(),
      Optional.<String>empty(),
      Optional.<Boolean>empty(),
      Optional.<String>empty()
    );
  }

  /**
   * The meeting request of a message that holds an invitation (a text/calendar part of method
   * REQUEST), read from the invite of its calendar item; empty for any other message.
   */
  private Optional<MeetingRequestEventData> meetingRequest(Mailbox mailbox, Message message, MimeMessage mime)
    throws MessagingException, IOException
  {
    // -1 marks a message without an invitation. A negative id from getCalendarItemId also leads to
    // an empty result, as does a calendar item with no default invite.
    int calendarItemId = holdsInvitation(mime) ? message.getCalendarItemId() : -1;
    Invite invite = calendarItemId < 0 ? null
      : mailbox.getCalendarItemById(mailbox.newOperationContext(), calendarItemId).getDefaultInviteOrNull();
    if (invite == null)
    {
      return Optional.empty();
    }
    ZonedDateTime start = Instant.ofEpochMilli(invite.getUtcStartTime()).atZone(ZoneOffset.UTC);
    // Only a series master gets recurrence data. An unsupported rule gives empty recurrence here
    // instead of an exception, and the 1/0 argument below is 1 only when recurrence data was
    // produced.
    Optional<RecurrenceEventData> recurrence = invite.isRecurrent() && !invite.hasRecurId()
      ? mCalendarRecurrenceConverter.toRecurrenceEventData(invite.getRecurrenceRule(), start) : Optional.<RecurrenceEventData>empty();
    return Optional.of(new MeetingRequestEventData(
      invite.isAllDayEvent(),
      start,
      Instant.ofEpochMilli(invite.getUtcEndTime()).atZone(ZoneOffset.UTC),
      Instant.ofEpochMilli(message.getDate()).atZone(ZoneOffset.UTC),
      recurrence.hasValue() ? 1 : 0,
      invite.getLocation(),
      invite.hasOrganizer() ? invite.getOrganizer().getAddress() : null,
      Optional.<ZonedDateTime>empty(),
      invite.hasAlarm() ? Optional.of(invite.getAlarmMinutesBeforeStart()) : Optional.<Integer>empty(),
      invite.hasResponseRequest() && invite.getResponseRequest(),
      recurrence,
      CalendarSensitivityEncoder.getValue(invite.getSensitivity()),
      BusyStatusEncoder.getValue(invite.getFreeBusy()),
      new ICalTz(invite.getTimezone()).toActiveSync().toBase64(),
      globalObjId(invite.getUid()),
      0,
      1
    ));
  }

  /**
   * Depth-first search through nested multiparts that stops at the first text/calendar part whose
   * method parameter is REQUEST, in any letter case; a calendar part with no method parameter does
   * not count.
   */
  private static boolean holdsInvitation(Part part) throws MessagingException, IOException
  {
    if (part.isMimeType("multipart/*"))
    {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++)
      {
        if (holdsInvitation(multipart.getBodyPart(i)))
        {
          return true;
        }
      }
      return false;
    }
    return part.isMimeType("text/calendar") && "REQUEST".equalsIgnoreCase(new ContentType(part.getContentType()).getParameter("method"));
  }

  /**
   * The meeting's global object id (MS-OXOCAL) for an iCalendar UID: the class id, a zero instance
   * date, creation time and reserved bytes, then the size and "vCal-Uid" data with the UID.
   */
  private static String globalObjId(String uid)
  {
    // The data is the "vCal-Uid" marker, the four bytes 1,0,0,0, the UID and a terminating zero,
    // all in UTF-8. For uid "abc" that is 8+4+3+1 = 16 bytes, so the buffer holds 56 bytes.
    byte[] data = ("vCal-Uid\1\0\0\0" + uid + "\0").getBytes(StandardCharsets.UTF_8);
    ByteBuffer id = ByteBuffer.allocate(40 + data.length).order(ByteOrder.LITTLE_ENDIAN);
    // A new ByteBuffer is zero-filled, so bytes 16 to 35 stay zero; the little-endian data length
    // goes at 36 and the data starts at 40.
    id.put(GLOBAL_OBJ_ID_CLASS).position(36);
    id.putInt(data.length).put(data);
    return Base64.getEncoder().encodeToString(id.array());
  }

  public ContactEventData getContactData(Contact contact)
  {
    // The field map is copied before being passed on. If several attachments have the field name
    // image, the last one becomes the Base64 picture.
    Map<String, String> fields = new HashMap<String, String>(contact.getFields());
    Optional<String> picture = Optional.empty();
    for (Contact.ContactAttachment attachment : contact.getAttachments())
    {
      if ("image".equals(attachment.getFieldName()))
      {
        picture = Optional.of(Base64.getEncoder().encodeToString(attachment.getContent()));
      }
    }
    String[] tags = contact.getTags();
    return new ContactEventData(
      fields,
      picture,
      tags == null ? Collections.<String>emptyList() : Arrays.asList(tags),
      date(fields.get("birthday")),
      date(fields.get("anniversary"))
    );
  }

  public CalendarEventData getCalendarData(CalendarItem item) throws Exception
  {
    // Appointments use the default invite, with its exceptions, so an unsupported recurrence rule
    // fails the whole event.
    return mFullInviteExtractor.extractInfoForSingleInvite(item, item.getDefaultInviteOrNull());
  }

  public TaskEventData getTaskData(CalendarItem task)
  {
    Invite invite = task.getDefaultInviteOrNull();
    // Start and due are each empty unless the invite has them; all times are epoch milliseconds
    // read in UTC.
    Optional<ZonedDateTime> start = invite.hasStartTime()
      ? Optional.of(Instant.ofEpochMilli(invite.getUtcStartTime()).atZone(ZoneOffset.UTC)) : Optional.<ZonedDateTime>empty();
    Optional<ZonedDateTime> due = invite.hasEndDate()
      ? Optional.of(Instant.ofEpochMilli(invite.getUtcEndTime()).atZone(ZoneOffset.UTC)) : Optional.<ZonedDateTime>empty();
    // A task counts as completed when its percent complete is "100" or its status is "COMP"; the
    // item's date is then sent as the completion time.
    boolean completed = "100".equals(invite.getTaskPercentComplete()) || "COMP".equals(invite.getStatus());
    Optional<RecurrenceEventData> recurrence = Optional.empty();
    // Recurrence and reminder both need a start, so a recurring task without a start is sent
    // without recurrence. The reminder is the start minus the alarm minutes; for example, a 09:00
    // UTC start with a 15-minute alarm gives 08:45 UTC.
    if (invite.isRecurrent() && start.hasValue())
    {
      recurrence = mCalendarRecurrenceConverter.toRecurrenceEventData(invite.getRecurrenceRule(), start.getValue());
    }
    Optional<ZonedDateTime> reminder = Optional.empty();
    if (invite.hasAlarm() && start.hasValue())
    {
      reminder = Optional.of(start.getValue().minusMinutes(invite.getAlarmMinutesBeforeStart()));
    }
    String[] tags = task.getTags();
    return new TaskEventData(
      Optional.ofNullable(invite.getSubject()),
      Optional.ofNullable(invite.getDescription()),
      start,
      due,
      completed,
      completed ? Optional.of(Instant.ofEpochMilli(task.getDate()).atZone(ZoneOffset.UTC)) : Optional.<ZonedDateTime>empty(),
      Optional.empty(),
      recurrence,
      invite.hasAlarm(),
      reminder,
      Optional.ofNullable(invite.getSensitivity()),
      tags == null ? Collections.<String>emptyList() : Arrays.asList(tags)
    );
  }

  public NoteEventData getNoteData(Note note)
  {
    // The subject is the text up to the first line feed, so "Buy milk", a line break and "eggs"
    // gives "Buy milk". Text without a line break is its own subject, and a null text gives an
    // empty subject and body.
    String text = note.getText() == null ? "" : note.getText();
    int newLine = text.indexOf('\n');
    String subject = newLine < 0 ? text : text.substring(0, newLine);
    String[] tags = note.getTags();
    return new NoteEventData(
      subject,
      text,
      tags == null ? Collections.<String>emptyList() : Arrays.asList(tags),
      Instant.ofEpochMilli(note.getDate()).atZone(ZoneOffset.UTC)
    );
  }

  /**
   * The part of a message at a position written as by the extractor ("2", "2.1" ...), or null.
   */
  public static Part findPart(MimeMessage mime, String partName) throws MessagingException, IOException
  {
    // Each dot-separated index is one-based and picks a child of the current multipart, so "2.1"
    // is the first child of the root's second part. A non-multipart step, a non-numeric index or
    // an index out of range gives null; an empty name also gives null, because its single empty
    // index does not parse.
    Part current = mime;
    for (String index : partName.split("\\."))
    {
      Object content = current.isMimeType("multipart/*") ? current.getContent() : null;
      if (!(content instanceof Multipart))
      {
        return null;
      }
      int position;
      try
      {
        position = Integer.parseInt(index) - 1;
      }
      catch (NumberFormatException e)
      {
        return null;
      }
      Multipart multipart = (Multipart) content;
      if (position < 0 || position >= multipart.getCount())
      {
        return null;
      }
      current = multipart.getBodyPart(position);
    }
    return current;
  }

  private static void collectAttachments(Part part, String name, String accountId, String serverId,
                                         List<AttachmentEventData> attachments) throws MessagingException, IOException
  {
    // Multiparts are walked recursively, and the position name is extended in the same way
    // findPart reads it.
    if (part.isMimeType("multipart/*"))
    {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++)
      {
        BodyPart child = multipart.getBodyPart(i);
        collectAttachments(child, name.isEmpty() ? String.valueOf(i + 1) : name + "." + (i + 1), accountId, serverId, attachments);
      }
      return;
    }
    String disposition = part.getDisposition();
    String fileName = ZEUtils.getFileName(part);
    boolean inline = Part.INLINE.equalsIgnoreCase(disposition);
    // The root leaf (empty name) is never listed. A part with no file name is listed only when its
    // disposition is attachment, and it then gets the name "attachment".
    if (name.isEmpty() || (fileName == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition)))
    {
      return;
    }
    if (fileName == null)
    {
      fileName = "attachment";
    }
    Optional<String> contentId = Optional.empty();
    if (part instanceof MimePart && ((MimePart) part).getContentID() != null)
    {
      // The angle brackets around a Content-ID are stripped, so "<img1@x>" becomes "img1@x". The
      // attachment is sent as inline only when its disposition is inline and it has such an id.
      contentId = Optional.of(((MimePart) part).getContentID().replaceAll("^<|>$", ""));
    }
    // A negative size means JavaMail does not know it; the decoded content is then read in full to
    // count its bytes.
    int size = part.getSize();
    if (size < 0)
    {
      try (InputStream in = part.getInputStream())
      {
        size = IOUtils.toByteArray(in).length;
      }
    }
    attachments.add(new AttachmentEventData(
      new AttachmentFileReference(accountId, serverId, name).toString(),
      fileName,
      inline && contentId.hasValue() ? AttachmentEventData.Method.Inline : AttachmentEventData.Method.Attachment,
      size,
      contentId
    ));
  }

  private static String addresses(Address[] addresses)
  {
    // No addresses give an empty string rather than null; otherwise InternetAddress joins them
    // into one Unicode string.
    if (addresses == null || addresses.length == 0)
    {
      return "";
    }
    return InternetAddress.toUnicodeString(addresses);
  }

  private static MailPriority importance(MimeMessage mime) throws MessagingException
  {
    // getHeader with a null delimiter returns only the first value. A high or low Importance
    // header decides. Otherwise the first character of X-Priority decides: "2 (High)" gives HIGH
    // and "3" gives NORMAL.
    String importance = mime.getHeader("Importance", null);
    if (importance != null)
    {
      if (importance.trim().equalsIgnoreCase("high"))
      {
        return MailPriority.HIGH;
      }
      if (importance.trim().equalsIgnoreCase("low"))
      {
        return MailPriority.LOW;
      }
    }
    String priority = mime.getHeader("X-Priority", null);
    if (priority != null && !priority.trim().isEmpty())
    {
      char level = priority.trim().charAt(0);
      if (level == '1' || level == '2')
      {
        return MailPriority.HIGH;
      }
      if (level == '4' || level == '5')
      {
        return MailPriority.LOW;
      }
    }
    return MailPriority.NORMAL;
  }

  private static Optional<LocalDate> date(String value)
  {
    // Null, empty and non-ISO values such as "17/05/1980" all give empty, while "1980-05-17"
    // parses.
    if (value == null || value.isEmpty())
    {
      return Optional.empty();
    }
    try
    {
      return Optional.of(LocalDate.parse(value));
    }
    catch (RuntimeException e)
    {
      return Optional.empty();
    }
  }
}
