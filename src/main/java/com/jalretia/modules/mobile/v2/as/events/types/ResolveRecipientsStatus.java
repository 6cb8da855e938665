package com.jalretia.modules.mobile.v2.as.events.types;

/**
 * Status codes of a ResolveRecipients response and of its parts.
 */
public enum ResolveRecipientsStatus
{
  Success(1),
  AmbiguousRecipientFullList(2),
  AmbiguousRecipientPartialList(3),
  RecipientNotFound(4);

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
