/*
 * Collects the top-level parts of a multipart message, then scans the device's changes. Deletions
 * mark existing parts by their original position, and additions build new parts. With no effective
 * change, the original message comes back untouched with a count of 0. Otherwise a new
 * multipart/mixed message holds the kept parts in their original order, followed by the added
 * ones.
 */
package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.AttachmentData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.AttachmentDataParser;
import com.jalretia.modules.mobile.v2.engine.actions.utils.AttachmentFileReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.openzal.zal.Pair;

/**
 * Applies the attachment additions and deletions a device sends for an item to the message that
 * holds the item's attachments. Attachments are the parts of a multipart/mixed message; a deleted
 * one is named by the file reference the device got, whose part name is its position (1 based).
 */
public class AttachmentDataComputer
{
  /**
   * @return how many changes were applied, and the message holding the resulting attachments
   */
  public Pair<Integer, MimeMessage> compute(Context context, MimeMessage mail, List<AttachmentData> attachmentDataList)
    throws Exception
  {
    // A message that is not multipart leaves this list empty, so deletions find nothing and its
    // body is not carried into the result.
    List<BodyPart> parts = new ArrayList<BodyPart>();
    if (mail.isMimeType("multipart/*"))
    {
      Multipart multipart = (Multipart) mail.getContent();
      for (int i = 0; i < multipart.getCount(); i++)
      {
        parts.add(multipart.getBodyPart(i));
      }
    }

    int changes = 0;
    List<BodyPart> deleted = new ArrayList<BodyPart>();
    List<BodyPart> added = new ArrayList<BodyPart>();
    for (AttachmentData data : attachmentDataList)
    {
      // A change with no operation is treated as an addition.
      int operation = data.getCommandOperation().optValue(AttachmentDataParser.ADD);
      if (operation == AttachmentDataParser.DELETE)
      {
        // A deletion without a file reference is skipped and not counted.
        if (!data.getFileReference().hasValue())
        {
          continue;
        }
        int index;
        try
        {
          // Part names are 1 based: "3" gives index 2, the third part. A non-numeric part name
          // throws NumberFormatException, an IllegalArgumentException, so that change is skipped.
          index = Integer.parseInt(AttachmentFileReference.fromString(data.getFileReference().getValue()).getPartName()) - 1;
        }
        catch (IllegalArgumentException e)
        {
          continue;
        }
        // Indices refer to the original positions, not shifted by earlier deletions; out-of-range
        // ones are ignored, and deleting the same part twice counts once.
        if (index >= 0 && index < parts.size() && !deleted.contains(parts.get(index)))
        {
          deleted.add(parts.get(index));
          changes++;
        }
      }
      else if (data.getContent().hasValue())
      {
        // Only additions with content reach here; additions without content are skipped and not
        // counted.
        MimeBodyPart part = new MimeBodyPart();
        // Missing content type, file name and inline flag default to application/octet-stream,
        // "attachment" and attachment disposition.
        String contentType = data.getContentType().optValue("application/octet-stream");
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data.getContent().getValue(), contentType)));
        part.setFileName(data.getDisplayName().optValue("attachment"));
        boolean inline = data.getIsInline().optValue(false);
        part.setDisposition(inline ? Part.INLINE : Part.ATTACHMENT);
        if (data.getContentId().hasValue())
        {
          // The content id is wrapped in angle brackets, the form the Content-ID header uses.
          part.setContentID("<" + data.getContentId().getValue() + ">");
        }
        if (data.getContentLocation().hasValue())
        {
          part.setHeader("Content-Location", data.getContentLocation().getValue());
        }
        added.add(part);
        changes++;
      }
    }

    // Returns the same message object, so the caller sees the input unchanged.
    if (changes == 0)
    {
      return new Pair<Integer, MimeMessage>(0, mail);
    }

    MimeMultipart multipart = new MimeMultipart("mixed");
    for (BodyPart part : parts)
    {
      if (!deleted.contains(part))
      {
        multipart.addBodyPart(part);
      }
    }
    for (BodyPart part : added)
    {
      multipart.addBodyPart(part);
    }
    // The result holds only the attachment parts; headers of the original message, such as its
    // subject, are not copied.
    MimeMessage result = new MimeMessage(Session.getDefaultInstance(new Properties()));
    result.setContent(multipart);
    // Updates the message headers to match the new multipart content.
    result.saveChanges();
    return new Pair<Integer, MimeMessage>(changes, result);
  }
}
