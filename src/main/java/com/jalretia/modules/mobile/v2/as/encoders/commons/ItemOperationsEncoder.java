/*
 * Writes the ItemOperations reply from a sequence of events and keeps state between them: the body
 * preference from the latest CollectionOptionsEvent, plus two flags recording whether the global
 * Status and the Response element have been written. The global Status must come before Response,
 * so openResponse writes a Success status if none has come yet. Any ItemOperationsResponseEvent
 * that arrives after that is ignored. Each fetch or empty-folder event calls openResponse first,
 * so Response opens once, on the first result, and EndEvent closes it only if it was opened. Email
 * and calendar item data go to the two injected encoders.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationCalendarFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationsFetchResponseEvents;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationsResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.modules.mobile.v2.as.events.utils.EmptyFolderContentsResponse;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;
import java.util.Base64;

/**
 * Writes an ItemOperations response: the global status, then inside Response one element per
 * fetch or emptied folder, each with its own status. Fetched items carry their data under
 * Properties, written with the body preference of the options that came before them.
 */
public class ItemOperationsEncoder extends EncoderAdapter
{
  private static final int TAG_CLASS                 = 0x10;
  private static final int TAG_SERVER_ID             = 0x0D;
  private static final int TAG_COLLECTION_ID         = 0x12;
  private static final int TAG_FILE_REFERENCE        = 0x1111;
  private static final int TAG_CONTENT_TYPE          = 0x1117;
  private static final int TAG_ITEM_OPERATIONS       = 0x1405;
  private static final int TAG_FETCH                 = 0x1406;
  private static final int TAG_PROPERTIES            = 0x140B;
  private static final int TAG_DATA                  = 0x140C;
  private static final int TAG_STATUS                = 0x140D;
  private static final int TAG_RESPONSE              = 0x140E;
  private static final int TAG_EMPTY_FOLDER_CONTENTS = 0x1412;

  private final EmailApplicationDataEncoder    mEmailApplicationDataEncoder;
  private final CalendarApplicationDataEncoder mCalendarApplicationDataEncoder;
  /**
   * Null until a CollectionOptionsEvent arrives; fetches handled before then pass null on to the
   * data encoders.
   */
  private       BodyPreference                 mBodyPreference = null;
  /**
   * True once Response has been opened. Neither flag is cleared anywhere in this class.
   */
  private       boolean                        mResponseOpen   = false;
  /**
   * True once the global Status is out, whether it was written by an ItemOperationsResponseEvent
   * or by openResponse.
   */
  private       boolean                        mStatusWritten  = false;

  public ItemOperationsEncoder(
    EmailApplicationDataEncoder emailApplicationDataEncoder,
    CalendarApplicationDataEncoder calendarApplicationDataEncoder
  )
  {
    mEmailApplicationDataEncoder = emailApplicationDataEncoder;
    mCalendarApplicationDataEncoder = calendarApplicationDataEncoder;
  }

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_ITEM_OPERATIONS);
  }

  @Override
  public void encode(AsWriter writer, CollectionOptionsEvent event)
  {
    // Replaces any earlier preference; it applies to every fetch that follows, until the next
    // options event.
    mBodyPreference = event.getBodyPreference();
  }

  /**
   * A status for the whole request, written before any response.
   */
  @Override
  public void encode(AsWriter writer, ItemOperationsResponseEvent event) throws IOException
  {
    // Writes nothing if Status is already out or Response is already open, which keeps the global
    // Status single and ahead of Response. For example, a failure status that arrives after the
    // first fetch is dropped.
    if (!mStatusWritten && !mResponseOpen)
    {
      writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
      mStatusWritten = true;
    }
  }

  private void openResponse(AsWriter writer) throws IOException
  {
    if (!mResponseOpen)
    {
      // Falls back to Success when no ItemOperationsResponseEvent came before the first result, so
      // Response is always preceded by a Status.
      if (!mStatusWritten)
      {
        writer.writeTagWithContent(TAG_STATUS, ItemOperationsResponseStatus.Success.getCode());
        mStatusWritten = true;
      }
      writer.writeTagWithContent(TAG_RESPONSE);
      mResponseOpen = true;
    }
  }

  @Override
  public void encode(AsWriter writer, ItemOperationMailFetchResponse event) throws IOException
  {
    openResponse(writer);
    // Fetch holds its own Status and the ServerId, then Class and Properties only when item data
    // is present; without data the Fetch closes right after ServerId.
    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    if (event.getEmailEventData().hasValue())
    {
      writer.writeTagWithContent(TAG_CLASS, "Email");
      writer.writeTagWithContent(TAG_PROPERTIES);
      // The email data encoder writes the fields inside Properties, shaped by the body preference
      // saved from the options event.
      mEmailApplicationDataEncoder.encode(writer, event.getEmailEventData().getValue(), mBodyPreference);
      writer.writeEndTag();
    }
    // Closes Fetch; Response stays open for further results.
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ItemOperationCalendarFetchResponseEvent event) throws IOException
  {
    openResponse(writer);
    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    writer.writeTagWithContent(TAG_SERVER_ID, event.getServerId());
    if (event.getCalendarEventData().hasValue())
    {
      // Same layout as the email fetch; only the class value and the data encoder differ.
      writer.writeTagWithContent(TAG_CLASS, "Calendar");
      writer.writeTagWithContent(TAG_PROPERTIES);
      mCalendarApplicationDataEncoder.encode(writer, event.getCalendarEventData().getValue(), mBodyPreference);
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ItemOperationMailAttachmentFetchResponse event) throws IOException
  {
    openResponse(writer);
    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    // Attachments are identified by FileReference instead of ServerId and carry no Class.
    writer.writeTagWithContent(TAG_FILE_REFERENCE, event.getFileReference());
    if (event.getData().hasValue())
    {
      writer.writeTagWithContent(TAG_PROPERTIES);
      if (event.getContentType().hasValue())
      {
        writer.writeTagWithContent(TAG_CONTENT_TYPE, event.getContentType().getValue());
      }
      // Raw bytes are Base64 encoded with the standard alphabet so they fit in a text element;
      // ContentType, when present, comes before Data.
      writer.writeTagWithContent(TAG_DATA, Base64.getEncoder().encodeToString(event.getData().getValue()));
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ItemOperationsFetchResponseEvents event) throws IOException
  {
    openResponse(writer);
    // A generic fetch whose ids are all optional: CollectionId, ServerId and FileReference are
    // each written only when present, in that order.
    ItemOperationFetchEventData data = event.getFetchEventData();
    writer.writeTagWithContent(TAG_FETCH);
    writer.writeTagWithContent(TAG_STATUS, data.getStatus().getCode());
    if (data.getCollectionId().hasValue())
    {
      writer.writeTagWithContent(TAG_COLLECTION_ID, data.getCollectionId().getValue());
    }
    if (data.getServerId().hasValue())
    {
      writer.writeTagWithContent(TAG_SERVER_ID, data.getServerId().getValue());
    }
    if (data.getFileReference().hasValue())
    {
      writer.writeTagWithContent(TAG_FILE_REFERENCE, data.getFileReference().getValue());
    }
    if (data.getData().hasValue())
    {
      writer.writeTagWithContent(TAG_PROPERTIES);
      if (data.getContentType().hasValue())
      {
        writer.writeTagWithContent(TAG_CONTENT_TYPE, data.getContentType().getValue());
      }
      // Data holds the MIME bytes of the fetched item, Base64 encoded the same way as attachment
      // data.
      writer.writeTagWithContent(TAG_DATA, Base64.getEncoder().encodeToString(data.getData().getValue().getMime()));
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EmptyFolderContentsResponse event) throws IOException
  {
    openResponse(writer);
    // An emptied folder is reported as its own element beside any Fetch entries, with its status
    // and CollectionId.
    writer.writeTagWithContent(TAG_EMPTY_FOLDER_CONTENTS);
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    writer.writeTagWithContent(TAG_COLLECTION_ID, event.getCollectionId());
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    // A reply with no results and no status event still gets a Success Status before the root
    // closes.
    if (!mStatusWritten)
    {
      writer.writeTagWithContent(TAG_STATUS, ItemOperationsResponseStatus.Success.getCode());
    }
    // Response is closed only if a result opened it, and then the root ItemOperations element is
    // closed.
    if (mResponseOpen)
    {
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }
}
