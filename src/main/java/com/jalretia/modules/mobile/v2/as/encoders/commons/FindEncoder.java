/*
 * Writes a Find response from three events that must arrive in order: one start, zero or more
 * results, then one end. The writer holds the nesting: a successful start leaves Find and Response
 * open, each result opens and closes its own Result, and the end closes both containers. A start
 * that is not a success writes Status and closes Find itself, so no result or end may follow it.
 * Result properties are written as mailbox or GAL fields depending on the runtime type of the
 * properties object.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.FindResponseStartEvent;
import com.jalretia.modules.mobile.v2.as.events.data.FindPropertiesData;
import com.jalretia.modules.mobile.v2.as.events.data.FindPropertiesGalData;
import com.jalretia.modules.mobile.v2.as.events.data.FindPropertiesMailboxData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResponseEndData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResponsePictureData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResponseStartData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResultResponseData;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Writes a Find response (Find code page): the start data opens Find and its Response, each result
 * follows, the end data writes Range and Total and closes both. A start that is not a success is
 * the whole answer.
 */
public class FindEncoder extends EncoderAdapter
{
  /**
   * Find page tags; the groups below come from other pages and are reused inside results.
   */
  private static final int TAG_FIND            = 0x1905;
  private static final int TAG_STATUS          = 0x190A;
  private static final int TAG_RANGE           = 0x190D;
  private static final int TAG_RESPONSE        = 0x1911;
  private static final int TAG_RESULT          = 0x1912;
  private static final int TAG_PROPERTIES      = 0x1913;
  private static final int TAG_PREVIEW         = 0x1914;
  private static final int TAG_HAS_ATTACHMENTS = 0x1915;
  private static final int TAG_TOTAL           = 0x1916;
  private static final int TAG_DISPLAY_CC      = 0x1917;
  private static final int TAG_DISPLAY_BCC     = 0x1918;

  private static final int TAG_SERVER_ID     = 0x0D;
  private static final int TAG_CLASS         = 0x10;
  private static final int TAG_COLLECTION_ID = 0x12;
  private static final int TAG_STORE         = 0x1408;

  private static final int TAG_DATE_RECEIVED = 0x20F;
  private static final int TAG_DISPLAY_TO    = 0x211;
  private static final int TAG_IMPORTANCE    = 0x212;
  private static final int TAG_SUBJECT       = 0x214;
  private static final int TAG_READ          = 0x215;
  private static final int TAG_FROM          = 0x218;
  private static final int TAG_IS_DRAFT      = 0x1615;

  private static final int TAG_GAL_DISPLAY_NAME  = 0x1005;
  private static final int TAG_GAL_PHONE         = 0x1006;
  private static final int TAG_GAL_OFFICE        = 0x1007;
  private static final int TAG_GAL_TITLE         = 0x1008;
  private static final int TAG_GAL_COMPANY       = 0x1009;
  private static final int TAG_GAL_ALIAS         = 0x100A;
  private static final int TAG_GAL_FIRST_NAME    = 0x100B;
  private static final int TAG_GAL_LAST_NAME     = 0x100C;
  private static final int TAG_GAL_HOME_PHONE    = 0x100D;
  private static final int TAG_GAL_MOBILE_PHONE  = 0x100E;
  private static final int TAG_GAL_EMAIL_ADDRESS = 0x100F;
  private static final int TAG_GAL_PICTURE       = 0x1010;
  private static final int TAG_GAL_STATUS        = 0x1011;
  private static final int TAG_GAL_DATA          = 0x1012;

  @Override
  public void encode(AsWriter writer, FindResponseStartData startData) throws IOException
  {
    // The header is written only here, so the start event must come before any other.
    writer.writeHeader();
    writer.writeTagWithContent(TAG_FIND);
    // On failure Find holds only Status and is closed at once. Response is never opened, so
    // running the end encoder afterwards would write two end tags with nothing open.
    if (startData.getStatus() != FindResponseStartEvent.Status.Success)
    {
      writer.writeTagWithContent(TAG_STATUS, startData.getStatus().getCode());
      writer.writeEndTag();
      return;
    }
    // On success Status is written under Find, then Response is opened with store and status and
    // left open for the results.
    writer.writeTagWithContent(TAG_STATUS, FindResponseStartEvent.Status.Success.getCode());
    writer.writeTagWithContent(TAG_RESPONSE);
    writer.writeTagWithContent(TAG_STORE, startData.getStore());
    writer.writeTagWithContent(TAG_STATUS, startData.getStatus().getCode());
  }

  @Override
  public void encode(AsWriter writer, FindResultResponseData eventData) throws IOException
  {
    // Result is closed by the last end tag in this method and Properties by the one before it.
    writer.writeTagWithContent(TAG_RESULT);
    writer.writeTagWithContent(TAG_CLASS, eventData.getClassType());
    // Empty ids are left out; getServerId and getCollectionId must not return null, since isEmpty
    // is called directly.
    if (!eventData.getServerId().isEmpty())
    {
      writer.writeTagWithContent(TAG_SERVER_ID, eventData.getServerId());
    }
    if (!eventData.getCollectionId().isEmpty())
    {
      writer.writeTagWithContent(TAG_COLLECTION_ID, eventData.getCollectionId());
    }
    writer.writeTagWithContent(TAG_PROPERTIES);
    FindPropertiesData properties = eventData.getFindProperties();
    // Properties of any other type, or null, leave an empty Properties element.
    if (properties instanceof FindPropertiesMailboxData)
    {
      encodeMailbox(writer, (FindPropertiesMailboxData) properties);
    }
    else if (properties instanceof FindPropertiesGalData)
    {
      encodeGal(writer, (FindPropertiesGalData) properties);
    }
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, FindResponseEndData endData) throws IOException
  {
    // Range and total close out the Response opened by the start event, and the two end tags close
    // Response and then Find.
    writer.writeTagWithContent(TAG_RANGE, endData.getRange());
    writer.writeTagWithContent(TAG_TOTAL, endData.getTotal());
    writer.writeEndTag();
    writer.writeEndTag();
  }

  private void encodeMailbox(AsWriter writer, FindPropertiesMailboxData data) throws IOException
  {
    writeIfPresent(writer, TAG_SUBJECT, data.getSubject());
    // A null date is left out; otherwise it is formatted by toStringDate with false.
    if (data.getDateReceived() != null)
    {
      writer.writeTagWithContent(TAG_DATE_RECEIVED, ZEUtils.toStringDate(data.getDateReceived(), false));
    }
    writeIfPresent(writer, TAG_DISPLAY_TO, data.getDisplayTo());
    writeIfPresent(writer, TAG_DISPLAY_CC, data.getDisplayCc());
    writeIfPresent(writer, TAG_DISPLAY_BCC, data.getDisplayBcc());
    // Boxed values: null means the field is not written. Importance is unboxed with intValue, so
    // any Number subclass works.
    if (data.getImportance() != null)
    {
      writer.writeTagWithContent(TAG_IMPORTANCE, data.getImportance().intValue());
    }
    if (data.isRead() != null)
    {
      writer.writeTagWithContent(TAG_READ, data.isRead());
    }
    if (data.isDraft() != null)
    {
      writer.writeTagWithContent(TAG_IS_DRAFT, data.isDraft());
    }
    writeIfPresent(writer, TAG_PREVIEW, data.getPreview());
    if (data.hasAttachments() != null)
    {
      writer.writeTagWithContent(TAG_HAS_ATTACHMENTS, data.hasAttachments());
    }
    writeIfPresent(writer, TAG_FROM, data.getFrom());
  }

  private void encodeGal(AsWriter writer, FindPropertiesGalData data) throws IOException
  {
    writeIfPresent(writer, TAG_GAL_DISPLAY_NAME, data.getDisplayName());
    writeIfPresent(writer, TAG_GAL_PHONE, data.getPhone());
    writeIfPresent(writer, TAG_GAL_OFFICE, data.getOffice());
    writeIfPresent(writer, TAG_GAL_TITLE, data.getTitle());
    writeIfPresent(writer, TAG_GAL_COMPANY, data.getCompany());
    writeIfPresent(writer, TAG_GAL_ALIAS, data.getAlias());
    writeIfPresent(writer, TAG_GAL_FIRST_NAME, data.getFirstName());
    writeIfPresent(writer, TAG_GAL_LAST_NAME, data.getLastName());
    writeIfPresent(writer, TAG_GAL_HOME_PHONE, data.getHomePhone());
    writeIfPresent(writer, TAG_GAL_MOBILE_PHONE, data.getMobilePhone());
    writeIfPresent(writer, TAG_GAL_EMAIL_ADDRESS, data.getEmailAddress());
    FindResponsePictureData picture = data.getPicture();
    // Without a picture no Picture element is written; with one, Status is always written and Data
    // only when bytes exist.
    if (picture != null)
    {
      writer.writeTagWithContent(TAG_GAL_PICTURE);
      writer.writeTagWithContent(TAG_GAL_STATUS, picture.getStatus().getCode());
      if (picture.getData().hasValue())
      {
        // The boxed Byte array is copied into a primitive array so it can be streamed as Base64; a
        // null element would throw NullPointerException on unboxing.
        Byte[] boxed = picture.getData().getValue();
        byte[] bytes = new byte[boxed.length];
        for (int i = 0; i < boxed.length; i++)
        {
          bytes[i] = boxed[i];
        }
        writer.writeTagWithContentAsBase64String(TAG_GAL_DATA, new ByteArrayInputStream(bytes));
      }
      writer.writeEndTag();
    }
  }

  /**
   * Null and empty strings are both treated as absent, as in the email encoder.
   */
  private static void writeIfPresent(AsWriter writer, int tag, String value) throws IOException
  {
    if (value != null && !value.isEmpty())
    {
      writer.writeTagWithContent(tag, value);
    }
  }
}
