/*
 * Operation-blocking error for a bad backup date, bound to a context and recording the id and date
 * strings.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class InvalidBackupDateError extends OperationBlockingError {

  public InvalidBackupDateError( ZEOperation context, String id, String date) {
    super(context, ErrorCodes.INVALID_BACKUP_DATE);
    setDetail( "id", id );
    setDetail( "date", date );
  }
}
