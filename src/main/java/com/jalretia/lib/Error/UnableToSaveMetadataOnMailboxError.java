/*
 * Error for metadata that cannot be saved on a mailbox, recording the mailbox id and a size given
 * as text. One constructor lets the caller choose the error code, and the other uses the default
 * metadata code.
 */
package com.jalretia.lib.Error;

public class UnableToSaveMetadataOnMailboxError extends ZxError {

   /**
    * The caller's code replaces the default, while the same two details are still recorded.
    */
   public UnableToSaveMetadataOnMailboxError(
         ErrorCode code, int mboxID, String size){

      super(code);
      setDetail("mboxID", mboxID);
      setDetail("size", size);
   }
   public UnableToSaveMetadataOnMailboxError(int mboxID, String size){
      super(ErrorCodes.UNABLE_TO_SAVE_METADATA_ON_MAILBOX);
      setDetail("mboxID", mboxID);
      setDetail("size", size);
   }
}
