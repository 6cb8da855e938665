/*
 * Critical-severity error for a failed HSM rollback; the path is stored under message and the
 * retry count under size.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class HSMRollbackError  extends ZxError {
  public HSMRollbackError(String pathToDelete, int retries) {
    super(SeverityLevel.CRITICAL, ErrorCodes.HSM_ROLLBACK_ERROR );
    setDetail("message",pathToDelete);
    setDetail("size",retries);
  }
}
