/*
 * Mutable holder for one attachment entry, with every field an Optional so that a missing element
 * can be told apart from a present one. The no-argument constructor fills each field with an empty
 * Optional, and AttachmentDataParser then sets fields one by one as tags arrive. The JSON
 * constructor lets Jackson build the same object from named properties. The estimated size is the
 * only getter that computes anything, falling back to the content length.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

public class AttachmentData
{
  private Optional<String> mClientId;
  /**
   * Raw bytes from the CONTENT element, and also the source of the size fallback in
   * getEstimatedDataSize.
   */
  private Optional<byte[]> mContent;
  private Optional<String> mContentId;
  private Optional<String> mContentLocation;
  private Optional<String> mContentType;
  private Optional<String> mDisplayName;
  private Optional<Integer> mEstimatedDataSize;
  private Optional<String> mFileReference;
  /**
   * Filled from an integer in the stream, where a nonzero value means true.
   */
  private Optional<Boolean> mIsInline;
  private Optional<Integer> mMethod;
  /**
   * Holds the tag that introduced this entry (ADD or DELETE in AttachmentDataParser), not a value
   * read from inside the entry.
   */
  private Optional<Integer> mCommandOperation;

  /**
   * Starts with every field empty, ready for the parser to fill field by field through the
   * setters.
   */
  public AttachmentData()
  {
    this(
      Optional.<String>empty(),
      Optional.<byte[]>empty(),
      Optional.<String>empty(),
      Optional.<String>empty(),
      Optional.<String>empty(),
      Optional.<String>empty(),
      Optional.<Integer>empty(),
      Optional.<String>empty(),
      Optional.<Boolean>empty(),
      Optional.<Integer>empty(),
      Optional.<Integer>empty()
    );
  }

  /**
   * Jackson maps each named property to one argument; the size value is read from the property
   * named estimateDataSize.
   */
  @JsonCreator
  public AttachmentData(
    @JsonProperty("clientId") Optional<String> clientId,
    @JsonProperty("content") Optional<byte[]> content,
    @JsonProperty("contentId") Optional<String> contentId,
    @JsonProperty("contentLocation") Optional<String> contentLocation,
    @JsonProperty("contentType") Optional<String> contentType,
    @JsonProperty("displayName") Optional<String> displayName,
    @JsonProperty("estimateDataSize") Optional<Integer> estimatedDataSize,
    @JsonProperty("fileReference") Optional<String> fileReference,
    @JsonProperty("isInline") Optional<Boolean> isInline,
    @JsonProperty("method") Optional<Integer> method,
    @JsonProperty("commandOperation") Optional<Integer> commandOperation
  )
  {
    mClientId = clientId;
    mContent = content;
    mContentId = contentId;
    mContentLocation = contentLocation;
    mContentType = contentType;
    mDisplayName = displayName;
    mEstimatedDataSize = estimatedDataSize;
    mFileReference = fileReference;
    mIsInline = isInline;
    mMethod = method;
    mCommandOperation = commandOperation;
  }

  public Optional<String> getClientId()
  {
    return mClientId;
  }

  public void setClientId( Optional<String> clientId )
  {
    mClientId = clientId;
  }

  public Optional<byte[]> getContent()
  {
    return mContent;
  }

  public void setContent( Optional<byte[]> content )
  {
    mContent = content;
  }

  public Optional<String> getContentId()
  {
    return mContentId;
  }

  public void setContentId( Optional<String> contentId )
  {
    mContentId = contentId;
  }

  public Optional<String> getContentLocation()
  {
    return mContentLocation;
  }

  public void setContentLocation( Optional<String> contentLocation )
  {
    mContentLocation = contentLocation;
  }

  public Optional<String> getContentType()
  {
    return mContentType;
  }

  public void setContentType( Optional<String> contentType )
  {
    mContentType = contentType;
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }

  public void setDisplayName( Optional<String> displayName )
  {
    mDisplayName = displayName;
  }

  /**
   * An explicit size wins; otherwise the length of the content bytes is returned, with the empty
   * array passed to optValue as the fallback when there is no content. For example, 2048 content
   * bytes and no size give 2048.
   */
  public Optional<Integer> getEstimatedDataSize()
  {
    return mEstimatedDataSize.hasValue() ? mEstimatedDataSize :
      Optional.of( getContent().optValue( new byte[] { } ).length );
  }

  public void setEstimatedDataSize( Optional<Integer> estimatedDataSize )
  {
    mEstimatedDataSize = estimatedDataSize;
  }

  public Optional<String> getFileReference()
  {
    return mFileReference;
  }

  public void setFileReference( Optional<String> fileReference )
  {
    mFileReference = fileReference;
  }

  public Optional<Boolean> getIsInline()
  {
    return mIsInline;
  }

  public void setIsInline( Optional<Boolean> isInline )
  {
    mIsInline = isInline;
  }

  public Optional<Integer> getMethod()
  {
    return mMethod;
  }

  public void setMethod( Optional<Integer> method )
  {
    mMethod = method;
  }

  public Optional<Integer> getCommandOperation()
  {
    return mCommandOperation;
  }

  public void setCommandOperation( Optional<Integer> commandOperation )
  {
    mCommandOperation = commandOperation;
  }
}
