/*
 * Unable-to-save-metadata error with the METADATA_OVERSIZE code, passing mailbox id and oversize
 * text through.
 */
package com.jalretia.lib.Error;

public class MetadataOversizeError extends UnableToSaveMetadataOnMailboxError
{
  public MetadataOversizeError(int mailboxId, String oversize)
  {
    super(ErrorCodes.METADATA_OVERSIZE, mailboxId, oversize);
  }
}
