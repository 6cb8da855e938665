/*
 * Error-severity exception raised with the generic code for failing to obtain a database
 * connection.
 */
package com.tordara.jalretia.lib.Error;

import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToObtainDBConnectionError extends ZxError {

  public UnableToObtainDBConnectionError() {
    super(SeverityLevel.ERROR, ErrorCodesGeneric.UNABLE_TO_OBTAIN_DB_CONNECTION);
  }
}
