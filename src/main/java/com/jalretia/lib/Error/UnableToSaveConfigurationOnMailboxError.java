/*
 * Error raised when configuration cannot be saved on a mailbox, recording the mailbox id under
 * "mboxID".
 */
package com.jalretia.lib.Error;

public class UnableToSaveConfigurationOnMailboxError extends ZxError {
   public UnableToSaveConfigurationOnMailboxError(int mboxID){
      super(ErrorCodes.UNABLE_TO_SAVE_CONFIGURATION_ON_MAILBOX);
      setDetail("mboxID", mboxID);
   }
}
