/*
 * Writes one email's data elements in a fixed order: addresses, subject, date, thread topic,
 * importance, read state, attachments, body, message class, meeting request, code page, flag,
 * categories, conversation data and last action. Plain fields are written here and skipped when
 * null or empty. Version-dependent parts go through the encoders passed to the constructor, which
 * the factory picks per protocol version. encodeChangesIncludeCategories writes only the read
 * state, flag, categories and last action, using the same flag logic.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

/**
 * Writes an email: addresses, subject, date, read state, importance, flag, attachments, body,
 * meeting request and the parts that depend on the protocol version, through the encoders it is
 * built with.
 */
public class EmailApplicationDataEncoder
{
  private static final int TAG_DATE_RECEIVED = 0x20F;
  private static final int TAG_DISPLAY_TO    = 0x211;
  private static final int TAG_IMPORTANCE    = 0x212;
  private static final int TAG_MESSAGE_CLASS = 0x213;
  private static final int TAG_SUBJECT       = 0x214;
  private static final int TAG_READ          = 0x215;
  private static final int TAG_TO            = 0x216;
  private static final int TAG_CC            = 0x217;
  private static final int TAG_FROM          = 0x218;
  private static final int TAG_REPLY_TO      = 0x219;
  private static final int TAG_THREAD_TOPIC  = 0x235;
  private static final int TAG_INTERNET_CPID = 0x239;
  private static final int TAG_FLAG          = 0x23A;
  private static final int TAG_FLAG_STATUS   = 0x23B;
  private static final int TAG_FLAG_TYPE     = 0x23D;

  /**
   * Which message class is written depends only on whether the email has meeting request data.
   */
  private static final String MESSAGE_CLASS_NOTE    = "IPM.Note";
  private static final String MESSAGE_CLASS_MEETING = "IPM.Schedule.Meeting.Request";
  /**
   * Written as this exact string in the code page element of every email.
   */
  private static final String UTF8_CODEPAGE         = "65001";

  /**
   * All set once by the constructor; encode calls each of them, some only when the email has the
   * matching data.
   */
  private final BodyContentEncoder             mBodyContentEncoder;
  private final AttachmentEncoder              mAttachmentEncoder;
  private final CategoriesEncoder              mCategoriesEncoder;
  private final MeetingRequestEncoder          mMeetingRequestEncoder;
  private final LastMailActionEncoder          mLastMailActionEncoder;
  private final Email2ConversationIdEncoder    mConversationIdEncoder;
  private final Email2ConversationIndexEncoder mConversationIndexEncoder;

  public EmailApplicationDataEncoder(
    BodyContentEncoder bodyContentEncoder,
    AttachmentEncoder attachmentEncoder,
    CategoriesEncoder categoriesEncoder,
    MeetingRequestEncoder meetingRequestEncoder,
    LastMailActionEncoder lastMailActionEncoder,
    Email2ConversationIdEncoder conversationIdEncoder,
    Email2ConversationIndexEncoder conversationIndexEncoder
  )
  {
    mBodyContentEncoder = bodyContentEncoder;
    mAttachmentEncoder = attachmentEncoder;
    mCategoriesEncoder = categoriesEncoder;
    mMeetingRequestEncoder = meetingRequestEncoder;
    mLastMailActionEncoder = lastMailActionEncoder;
    mConversationIdEncoder = conversationIdEncoder;
    mConversationIndexEncoder = conversationIndexEncoder;
  }

  @Override
  public String toString()
  {
    // Lists only the body and meeting-request encoders, each through its own toString.
    return getClass().getSimpleName() + " {\n  " + mBodyContentEncoder + "\n  " + mMeetingRequestEncoder + "\n}";
  }

  public void encode(AsWriter writer, EmailEventData email, BodyPreference bodyPreference) throws IOException
  {
    // writeIfPresent skips null and empty strings, so an email without Cc writes no Cc element.
    writeIfPresent(writer, TAG_TO, email.getTo());
    writeIfPresent(writer, TAG_CC, email.getCc());
    writeIfPresent(writer, TAG_FROM, email.getFrom());
    writeIfPresent(writer, TAG_SUBJECT, email.getSubject());
    writeIfPresent(writer, TAG_REPLY_TO, email.getReplyTo());
    // A null received date leaves the element out; otherwise it is formatted by toStringDate with
    // false.
    if (email.getReceivedDate() != null)
    {
      writer.writeTagWithContent(TAG_DATE_RECEIVED, ZEUtils.toStringDate(email.getReceivedDate(), false));
    }
    // DisplayTo is filled from the same getTo value as To, so either both appear or neither does.
    writeIfPresent(writer, TAG_DISPLAY_TO, email.getTo());
    if (email.getThreadTopic().hasValue())
    {
      writer.writeTagWithContent(TAG_THREAD_TOPIC, email.getThreadTopic().getValue());
    }
    // Importance is always written; see importance for how null is handled.
    writer.writeTagWithContent(TAG_IMPORTANCE, importance(email));
    writer.writeTagWithContent(TAG_READ, email.isRead());
    // The attachment encoder runs only when attachment data exists, so it is never handed an email
    // without attachments.
    if (email.hasAttachmentDataEvent())
    {
      mAttachmentEncoder.encode(writer, email.getAttachmentData());
    }
    // Null plain text is passed as an empty string to the body encoder.
    mBodyContentEncoder.encodeContentProvider(writer, email.getContentProvider(),
      email.getPlainText() == null ? "" : email.getPlainText(), bodyPreference);
    // The message class and the meeting request below test the same condition, so the class always
    // agrees with whether meeting data is written.
    writer.writeTagWithContent(TAG_MESSAGE_CLASS,
      email.hasMeetingRequestDataEvent() ? MESSAGE_CLASS_MEETING : MESSAGE_CLASS_NOTE);
    if (email.hasMeetingRequestDataEvent())
    {
      mMeetingRequestEncoder.encode(writer, email);
    }
    writer.writeTagWithContent(TAG_INTERNET_CPID, UTF8_CODEPAGE);
    // A flag element is written for every email, either full or empty.
    encodeFlag(writer, email);
    mCategoriesEncoder.encode(writer, email.getCategories());
    mConversationIdEncoder.encode(writer, email.getConversationId());
    // Unlike the other delegates, the conversation index encoder is called only when a value is
    // present.
    if (email.getConversationIndex().hasValue())
    {
      mConversationIndexEncoder.encode(writer, email.getConversationIndex().getValue());
    }
    mLastMailActionEncoder.encode(writer, email.getLastMailAction());
  }

  /**
   * The parts of an email that a device may change and the server reports back: read state, flag
   * and categories.
   */
  public void encodeChangesIncludeCategories(AsWriter writer, EmailEventData email, BodyPreference bodyPreference)
    throws IOException
  {
    // Same read, flag, categories and last action writes as encode, in the same relative order,
    // without body or addresses.
    writer.writeTagWithContent(TAG_READ, email.isRead());
    encodeFlag(writer, email);
    mCategoriesEncoder.encode(writer, email.getCategories());
    mLastMailActionEncoder.encode(writer, email.getLastMailAction());
  }

  /**
   * An active flag (status 2) comes from the flag kept for the device, a completed one (status 1)
   * from the flag of the message; an email with neither gets an empty Flag, which clears it.
   */
  private void encodeFlag(AsWriter writer, EmailEventData email) throws IOException
  {
    // Example: with getFlag true and isFlagComplete true, status is 2, because getFlag is tested
    // first.
    if (email.getFlag() || email.isFlagComplete())
    {
      writer.writeTagWithContent(TAG_FLAG);
      writer.writeTagWithContent(TAG_FLAG_STATUS, email.getFlag() ? 2 : 1);
      if (email.getFlagType() != null)
      {
        writer.writeTagWithContent(TAG_FLAG_TYPE, email.getFlagType());
      }
      writer.writeEndTag();
    }
    else
    {
      // writeTag writes an empty Flag element with no content and no end tag.
      writer.writeTag(TAG_FLAG);
    }
  }

  /**
   * LOW gives 0 and HIGH gives 2. Null or any other level gives 1.
   */
  private static int importance(EmailEventData email)
  {
    if (email.getImportance() == null)
    {
      return 1;
    }
    switch (email.getImportance())
    {
      case LOW:
        return 0;
      case HIGH:
        return 2;
      default:
        return 1;
    }
  }

  /**
   * Null and empty strings are both treated as absent.
   */
  private static void writeIfPresent(AsWriter writer, int tag, String value) throws IOException
  {
    if (value != null && !value.isEmpty())
    {
      writer.writeTagWithContent(tag, value);
    }
  }
}
