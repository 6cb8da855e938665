package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;

/**
 * An attachment added to an email by the device (12.0 and later); nothing reads its parts.
 */
public class MailAttachment2
{
  public MailAttachment2(
    Optional<String> clientId,
    Optional<String> displayName,
    Optional<byte[]> content,
    Optional<Integer> method
  )
  {
  }
}
