/*
 * Builds a new EmailApplicationDataEncoder for each request Context, choosing its parts from the
 * protocol version. From 14.0 it uses the 14.0 body encoder and its own categories and last-action
 * writers. From 12.0 it uses the newer attachment layout, and below 12.0 it uses the *_25 tags.
 * Its private methods serve as encoders through method references, and the injected stub encoders,
 * shared by every encoder this singleton builds, fill the remaining slots.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.modules.mobile.v2.as.encoders.factories.MeetingRequestEncoderFactory;
import com.jalretia.modules.mobile.v2.as.events.data.AttachmentEventData;
import com.jalretia.modules.mobile.v2.as.events.types.MailAction;

import java.io.IOException;
import java.util.List;

/**
 * Builds the email encoder for the protocol version of a request: the body, attachment,
 * categories and last-action parts differ between 2.5, 12.x and 14.0 on.
 */
@Singleton
public class EmailApplicationDataEncoderFactory
{
  /**
   * The *_25 tags serve encodeAttachments25 and the others serve encodeAttachments; each method
   * uses only its own set.
   */
  private static final int TAG_ATTACHMENTS_25        = 0x206;
  private static final int TAG_ATTACHMENT_25         = 0x205;
  private static final int TAG_ATT_NAME_25           = 0x207;
  private static final int TAG_ATT_SIZE_25           = 0x208;
  private static final int TAG_ATT_METHOD_25         = 0x20A;
  private static final int TAG_DISPLAY_NAME_25       = 0x210;
  private static final int TAG_ATTACHMENTS           = 0x110E;
  private static final int TAG_ATTACHMENT            = 0x110F;
  private static final int TAG_DISPLAY_NAME          = 0x1110;
  private static final int TAG_FILE_REFERENCE        = 0x1111;
  private static final int TAG_METHOD                = 0x1112;
  private static final int TAG_CONTENT_ID            = 0x1113;
  private static final int TAG_IS_INLINE             = 0x1115;
  private static final int TAG_ESTIMATED_DATA_SIZE   = 0x110C;
  private static final int TAG_CATEGORIES            = 0x21B;
  private static final int TAG_CATEGORY              = 0x21C;
  private static final int TAG_LAST_VERB_EXECUTED    = 0x160B;

  /**
   * Injected once and shared by every encoder this singleton creates.
   */
  private final MeetingRequestEncoderFactory       mMeetingRequestEncoderFactory;
  private final StubCategoriesEncoder              mStubCategoriesEncoder;
  private final StubLastMailActionEncoder          mStubLastMailActionEncoder;
  private final StubEmail2ConversationIdEncoder    mStubConversationIdEncoder;
  private final StubEmail2ConversationIndexEncoder mStubConversationIndexEncoder;

  @Inject
  public EmailApplicationDataEncoderFactory(
    MeetingRequestEncoderFactory meetingRequestEncoderFactory,
    StubCategoriesEncoder stubCategoriesEncoder,
    StubLastMailActionEncoder stubLastMailActionEncoder,
    StubEmail2ConversationIdEncoder stubConversationIdEncoder,
    StubEmail2ConversationIndexEncoder stubConversationIndexEncoder
  )
  {
    mMeetingRequestEncoderFactory = meetingRequestEncoderFactory;
    mStubCategoriesEncoder = stubCategoriesEncoder;
    mStubLastMailActionEncoder = stubLastMailActionEncoder;
    mStubConversationIdEncoder = stubConversationIdEncoder;
    mStubConversationIndexEncoder = stubConversationIndexEncoder;
  }

  public EmailApplicationDataEncoder create(Context context)
  {
    EasVersion version = context.getEasVersion();
    // from14 is computed once; the body choice below repeats the same check.
    boolean from14 = version.isAtLeast(EasVersion.EAS_140);
    // Example: a 12.x version gets BodyContentEncoder120, encodeAttachments and the stub
    // categories and last-action encoders, while 2.5 also switches to encodeAttachments25. The
    // conversation encoders are stubs for every version.
    return new EmailApplicationDataEncoder(
      version.isAtLeast(EasVersion.EAS_140) ? new BodyContentEncoder140() : new BodyContentEncoder120(),
      version.isAtLeast(EasVersion.EAS_120) ? this::encodeAttachments : this::encodeAttachments25,
      from14 ? this::encodeCategories : mStubCategoriesEncoder,
      mMeetingRequestEncoderFactory.create(context),
      from14 ? this::encodeLastMailAction : mStubLastMailActionEncoder,
      mStubConversationIdEncoder,
      mStubConversationIndexEncoder
    );
  }

  /**
   * There is no null or empty check here; the caller runs it only when the email has attachment
   * data, and an empty list still yields an empty Attachments wrapper.
   */
  private void encodeAttachments(AsWriter writer, List<AttachmentEventData> attachments) throws IOException
  {
    writer.writeTagWithContent(TAG_ATTACHMENTS);
    for (AttachmentEventData attachment : attachments)
    {
      writer.writeTagWithContent(TAG_ATTACHMENT);
      writer.writeTagWithContent(TAG_DISPLAY_NAME, attachment.getAttachmentFileName());
      writer.writeTagWithContent(TAG_FILE_REFERENCE, attachment.getAttachmentReference());
      writer.writeTagWithContent(TAG_METHOD, method(attachment));
      // A null size is written as 0.
      writer.writeTagWithContent(TAG_ESTIMATED_DATA_SIZE,
        attachment.getAttachmentSize() == null ? 0 : attachment.getAttachmentSize());
      if (attachment.getAttachmentContentId().hasValue())
      {
        writer.writeTagWithContent(TAG_CONTENT_ID, attachment.getAttachmentContentId().getValue());
      }
      // method() returns 1 for Inline, so an inline attachment is marked only by this IsInline
      // element.
      if (attachment.getMethod() == AttachmentEventData.Method.Inline)
      {
        writer.writeTagWithContent(TAG_IS_INLINE, true);
      }
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  private void encodeAttachments25(AsWriter writer, List<AttachmentEventData> attachments) throws IOException
  {
    // Children are written in this order: method, size, display name, then the reference under the
    // name tag.
    writer.writeTagWithContent(TAG_ATTACHMENTS_25);
    for (AttachmentEventData attachment : attachments)
    {
      writer.writeTagWithContent(TAG_ATTACHMENT_25);
      writer.writeTagWithContent(TAG_ATT_METHOD_25, method(attachment));
      writer.writeTagWithContent(TAG_ATT_SIZE_25,
        attachment.getAttachmentSize() == null ? 0 : attachment.getAttachmentSize());
      writer.writeTagWithContent(TAG_DISPLAY_NAME_25, attachment.getAttachmentFileName());
      writer.writeTagWithContent(TAG_ATT_NAME_25, attachment.getAttachmentReference());
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  private void encodeCategories(AsWriter writer, List<String> categories) throws IOException
  {
    // An empty or null list produces an empty Categories element rather than nothing.
    if (categories == null || categories.isEmpty())
    {
      writer.writeTag(TAG_CATEGORIES);
      return;
    }
    writer.writeTagWithContent(TAG_CATEGORIES);
    writer.writeTagWithContent(TAG_CATEGORY, categories);
    writer.writeEndTag();
  }

  /**
   * 1 replied to the sender, 2 replied to all, 3 forwarded.
   */
  private void encodeLastMailAction(AsWriter writer, com.jalretia.lib.Optional<MailAction> action) throws IOException
  {
    // An absent action writes nothing.
    if (!action.hasValue())
    {
      return;
    }
    switch (action.getValue())
    {
      case REPLIED_TO_SENDER:
        writer.writeTagWithContent(TAG_LAST_VERB_EXECUTED, 1);
        break;
      case REPLIED_TO_ALL:
        writer.writeTagWithContent(TAG_LAST_VERB_EXECUTED, 2);
        break;
      // Any action other than the two replies writes 3.
      default:
        writer.writeTagWithContent(TAG_LAST_VERB_EXECUTED, 3);
        break;
    }
  }

  /**
   * 1 a normal attachment, 5 an embedded message, 6 an inline (OLE) object.
   */
  private static int method(AttachmentEventData attachment)
  {
    // Only Embedded returns 5; Inline and every other method return 1.
    if (attachment.getMethod() == AttachmentEventData.Method.Embedded)
    {
      return 5;
    }
    return 1;
  }
}
