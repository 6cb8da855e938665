/*
 * Reports one attachment fetched through ItemOperations. The attachment is keyed by its file
 * reference and carries a status, plus the content type and bytes when they are present. Jackson
 * builds it from the like-named properties, and encode passes it on to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

/**
 * One attachment fetched by ItemOperations.
 */
public class ItemOperationMailAttachmentFetchResponse implements Event
{
  private final String mFileReference;
  private final ItemOperationsResponseStatus mStatus;
  /**
   * Content type and data are separate Optionals, and the constructor does not tie them together,
   * so either one can be present without the other.
   */
  private final Optional<String> mContentType;
  /**
   * The byte array inside the Optional is shared with whoever built the event, not copied.
   */
  private final Optional<byte[]> mData;

  @JsonCreator
  public ItemOperationMailAttachmentFetchResponse(
    @JsonProperty("fileReference") String fileReference,
    @JsonProperty("status") ItemOperationsResponseStatus status,
    @JsonProperty("contentType") Optional<String> contentType,
    @JsonProperty("data") Optional<byte[]> data
  )
  {
    mFileReference = fileReference;
    mStatus = status;
    mContentType = contentType;
    mData = data;
  }

  public String getFileReference()
  {
    return mFileReference;
  }

  public ItemOperationsResponseStatus getStatus()
  {
    return mStatus;
  }

  public Optional<String> getContentType()
  {
    return mContentType;
  }

  public Optional<byte[]> getData()
  {
    return mData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
