/*
 * Error for a folder name that cannot be sanitized, keeping the name under "name".
 */
package com.jalretia.lib.Error;

public class UnableToSanitizeFolderNameError extends ZxError {
   public UnableToSanitizeFolderNameError(String name) {
      super(ErrorCodes.UNABLE_TO_SANITIZE_FOLDER_NAME);
      setDetail("name", name);
   }
}
