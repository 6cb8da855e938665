/*
 * Blocking error for a failure to set up the SHA1 algorithm. It can be built with or without an
 * operation, and both forms pass the same error code to the parent.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToInitializeSHA1AlgorithmError
      extends OperationBlockingError {

   public UnableToInitializeSHA1AlgorithmError(){

      super(ErrorCodes.UNABLE_TO_INITIALIZE_SHA1_ALGORITHM);
   }
   public UnableToInitializeSHA1AlgorithmError(ZEOperation mOp){
      super(mOp,ErrorCodes.UNABLE_TO_INITIALIZE_SHA1_ALGORITHM);
   }
}
