/*
 * Database read error that passes free-text details through under the "details" key.
 */
package com.jalretia.lib.Error;

public class RetrievingDataFromDBError extends ZxError
{
  public RetrievingDataFromDBError(String details)
  {
    super(ErrorCodes.ERROR_RETRIEVING_DATA_FROM_DB);
    setDetail("details", details);
  }
}
