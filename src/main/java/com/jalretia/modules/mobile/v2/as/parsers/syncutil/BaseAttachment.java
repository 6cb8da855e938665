/*
 * Immutable value for one base attachment, built by BaseAttachmentParser from nullable fields. The
 * constructor wraps each argument in an Optional once, and the getters return those same wrappers.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;

public class BaseAttachment
{
  private final Optional<String>  mDisplayName;
  private final Optional<String>  mFileReference;
  private final Optional<String>  mContentId;
  private final Optional<String>  mContentLocation;
  private final Optional<Integer> mMethod;
  private final Optional<Boolean> mIsInLine;

  public BaseAttachment(
    String displayName,
    String fileReference,
    String contentId,
    String contentLocation,
    Integer method,
    Boolean isInLine
  )
  {
    // Arguments may be null, because the parser passes null for any tag it never saw, and each one
    // is wrapped as it stands.
    mDisplayName = new Optional<String>( displayName );
    mFileReference = new Optional<String>( fileReference );
    mContentId = new Optional<String>( contentId );
    mContentLocation = new Optional<String>( contentLocation );
    mMethod = new Optional<Integer>( method );
    mIsInLine = new Optional<Boolean>( isInLine );
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }

  public Optional<String> getFileReference()
  {
    return mFileReference;
  }

  public Optional<String> getContentId()
  {
    return mContentId;
  }

  public Optional<String> getContentLocation()
  {
    return mContentLocation;
  }

  public Optional<Integer> getMethod()
  {
    return mMethod;
  }

  public Optional<Boolean> getIsInLine()
  {
    return mIsInLine;
  }
}
