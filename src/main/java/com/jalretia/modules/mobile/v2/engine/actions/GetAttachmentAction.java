/*
 * Serves an attachment as the response body. The requested name is split into a message id and a
 * part name, the message is loaded and the part found in its MIME tree. The part's bytes are read
 * whole and written with its content type as one GetAttachmentEvent. execute needs the attachment
 * name to hold a value, since it reads it directly. A name whose part cannot be found is logged
 * and ends in FileNotFoundException, leaving the failure to the caller.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.GetAttachmentEvent;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.AttachmentFileReference;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ContentTypeGetter;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.mail.Part;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;

/**
 * Answers GetAttachment (protocol versions before 14.0): the attachment named in the request,
 * sent as the body of the HTTP response. A name that matches no attachment fails the request.
 */
public class GetAttachmentAction implements Action
{
  private final Mailbox                mMailbox;
  private final Optional<String>       mAttachmentName;
  private final OperationContext       mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;

  public GetAttachmentAction(Mailbox mailbox, Optional<String> attachmentName, OperationContext operationContext,
                             MobileLogHelperFactory mobileLogHelperFactory)
  {
    mMailbox = mailbox;
    mAttachmentName = attachmentName;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    // AttachmentFileReference does the parsing. Any failure there propagates from execute.
    AttachmentFileReference reference = AttachmentFileReference.fromString(mAttachmentName.getValue());
    // The message id may carry a mount point, but only its item part is looked up, in this
    // mailbox.
    Message message = mMailbox.getMessageById(mOperationContext, ItemId.fromString(reference.getItemId()).getItemId());
    // findPart returns null when no part of the message matches the part name.
    Part part = ItemInformationExtractor.findPart(message.getMimeMessage(), reference.getPartName());
    if (part == null)
    {
      mMobileLogHelperFactory.create(mMailbox, mOperationContext).add("No attachment ").add(mAttachmentName.getValue())
        .add(" for ").addAccountName().warn();
      throw new FileNotFoundException(mAttachmentName.getValue());
    }
    byte[] content;
    // try-with-resources closes the part's stream even when reading fails.
    try (InputStream stream = part.getInputStream())
    {
      // The whole attachment is held in memory before it is written, so its size is limited by the
      // heap.
      content = IOUtils.toByteArray(stream);
    }
    new GetAttachmentEvent(new ContentTypeGetter().getContentType(part), content).encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    // optValue("") keeps toString working when no name is present.
    return "GetAttachmentAction { " + mAttachmentName.optValue("") + " }";
  }
}
