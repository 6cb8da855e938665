/*
 * Error for an item that cannot be modified, recording its numeric id and its byte type.
 */
package com.jalretia.lib.Error;

public class UnableToModifyItemError extends ZxError {
   public UnableToModifyItemError(int id, byte type) {
      super(ErrorCodes.UNABLE_TO_MODIFY_ITEM);
      setDetail("id", id);
      setDetail("type", type);
   }
}
