/*
 * Turns exceptions collected during a raw restore into one OperationBlockingError. Only the first
 * collected exception decides the outcome: an OperationBlockingError or subclass is rethrown as
 * is, and anything else is wrapped with this operation's info. With nothing collected, the call
 * returns without throwing.
 */
package com.jalretia.modules.backup.operations.restore;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;

public class RawRestoreExceptionReceiver extends SingleExceptionReceiver
{
  private final OperationInfo mOperationInfo;

  public RawRestoreExceptionReceiver( OperationInfo operationInfo )
  {
    mOperationInfo = operationInfo;
  }

  @Override
  public void throwsBlockingErrorIfNeeded()
    throws OperationBlockingError
  {
    if(hasExceptions()){
      Throwable throwable = getExceptionList().get( 0 );
      if(OperationBlockingError.class.isAssignableFrom( throwable.getClass() ))
      {
        throw (OperationBlockingError) throwable;
      }
      else
      {
        throw new OperationBlockingError( mOperationInfo, throwable );
      }
    }
  }
}
