package com.jalretia.modules.mobile.v2.as.events.types;

/**
 * Status codes of a ResolveRecipients response and of its parts.
 */
public enum ResolveRecipientsStatus
{
  Success(1),
  AmbiguousRecipientFullList(2),
  AmbiguousRecipientPartialList(3),
  RecipientNotFound(4),
  ProtocolError(5),
  ServerError(6),
  InvalidSMimeCertificate(7),
  CertificateLimitReached(8),
  PictureNotFound(173),
  PictureTooLarge(174),
  PictureLimitReached(175);

  private final int mCode;

  ResolveRecipientsStatus(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
