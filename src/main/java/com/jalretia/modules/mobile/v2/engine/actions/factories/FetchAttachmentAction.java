/*
 * Serves one attachment fetch by file reference. The reference is split into an item id and a part
 * name, the message is loaded and the named MIME part is found. The part's whole content is then
 * read into memory, and one response is encoded with the content type and the bytes. Runtime
 * failures each end in a single error response: InvalidAttachmentsId for a bad reference or
 * missing part, NotFound for the rest. Checked exceptions, such as I/O errors while reading the
 * part, leave execute without any response.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.AttachmentFileReference;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ContentTypeGetter;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import java.io.InputStream;

import javax.mail.Part;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;

/**
 * Answers an ItemOperations Fetch of an attachment named by its file reference: its content type
 * and its content.
 */
public class FetchAttachmentAction implements Action
{
  private final Mailbox                mMailbox;
  private final String                 mFileReference;
  private final ContentTypeGetter      mContentTypeGetter;
  private final OperationContext       mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;

  public FetchAttachmentAction(Mailbox mailbox, String fileReference, ContentTypeGetter contentTypeGetter,
                               OperationContext operationContext, MobileLogHelperFactory mobileLogHelperFactory)
  {
    mMailbox = mailbox;
    mFileReference = fileReference;
    mContentTypeGetter = contentTypeGetter;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    try
    {
      AttachmentFileReference reference = AttachmentFileReference.fromString(mFileReference);
      // The item id inside the reference is itself a server id string, so it needs its own parse
      // before the numeric id reaches the mailbox.
      Message message = mMailbox.getMessageById(mOperationContext, ItemId.fromString(reference.getItemId()).getItemId());
      Part part = ItemInformationExtractor.findPart(message.getMimeMessage(), reference.getPartName());
      // A message that has no part by that name is answered like a malformed reference, not as
      // NotFound, and nothing is logged.
      if (part == null)
      {
        new ItemOperationMailAttachmentFetchResponse(mFileReference, ItemOperationsResponseStatus.InvalidAttachmentsId,
          Optional.<String>empty(), Optional.<byte[]>empty()).encode(writer, encoder);
        return;
      }
      byte[] content;
      // try-with-resources closes the part stream even when reading fails; the content is fully
      // buffered, so memory use grows with the attachment size.
      try (InputStream stream = part.getInputStream())
      {
        content = IOUtils.toByteArray(stream);
      }
      new ItemOperationMailAttachmentFetchResponse(mFileReference, ItemOperationsResponseStatus.Success,
        Optional.of(mContentTypeGetter.getContentType(part)), Optional.of(content)).encode(writer, encoder);
    }
    catch (IllegalArgumentException e)
    {
      // This catch must stay before the RuntimeException one, because IllegalArgumentException is
      // a subclass and Java rejects a narrower catch that follows a broader one. Any
      // IllegalArgumentException thrown in the try lands here, without a log line.
      new ItemOperationMailAttachmentFetchResponse(mFileReference, ItemOperationsResponseStatus.InvalidAttachmentsId,
        Optional.<String>empty(), Optional.<byte[]>empty()).encode(writer, encoder);
    }
    catch (RuntimeException e)
    {
      // Only this branch logs, naming the reference and the account, before answering NotFound
      // with no content type and no bytes.
      mMobileLogHelperFactory.create(mMailbox, mOperationContext).add("Unable to fetch attachment ").add(mFileReference)
        .add(" of ").addAccountName().err(e);
      new ItemOperationMailAttachmentFetchResponse(mFileReference, ItemOperationsResponseStatus.NotFound,
        Optional.<String>empty(), Optional.<byte[]>empty()).encode(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    return "FetchAttachmentAction { " + mFileReference + " }";
  }
}
