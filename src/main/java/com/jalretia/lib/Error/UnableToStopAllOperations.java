/*
 * Blocking error for operations that could not all be stopped, listing them as one string under
 * "operations".
 */
package com.jalretia.lib.Error;

public class UnableToStopAllOperations extends OperationBlockingError {
   public UnableToStopAllOperations(String operations){
      super(ErrorCodes.UNABLE_TO_STOP_ALL_OPERATIONS);
      setDetail("operations", operations );
   }
}
