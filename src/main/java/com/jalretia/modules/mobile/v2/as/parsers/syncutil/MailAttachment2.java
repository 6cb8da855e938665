package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;

/**
 * An attachment added to an email by the device (12.0 and later).
 */
public class MailAttachment2
{
  private final Optional<String>  mClientId;
  private final Optional<String>  mDisplayName;
  private final Optional<byte[]>  mContent;
  private final Optional<Integer> mMethod;

  public MailAttachment2(
    Optional<String> clientId,
    Optional<String> displayName,
    Optional<byte[]> content,
    Optional<Integer> method
  )
  {
    mClientId = clientId;
    mDisplayName = displayName;
    mContent = content;
    mMethod = method;
  }

  public Optional<String> getClientId()
  {
    return mClientId;
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }

  public Optional<byte[]> getContent()
  {
    return mContent;
  }

  public Optional<Integer> getMethod()
  {
    return mMethod;
  }
}
