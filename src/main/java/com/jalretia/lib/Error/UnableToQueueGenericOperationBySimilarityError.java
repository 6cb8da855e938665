/*
 * Error raised when a generic operation cannot be queued by similarity; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToQueueGenericOperationBySimilarityError
      extends ZxError {
   public UnableToQueueGenericOperationBySimilarityError(){
      super(ErrorCodes.UNABLE_TO_QUEUE_GENERIC_OPERATION_BY_SIMILARITY);
   }
}
