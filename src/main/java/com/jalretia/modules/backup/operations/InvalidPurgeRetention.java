package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;

/**
 * A purge was asked with a negative retention.
 */
public class InvalidPurgeRetention extends ZxError
{
  public InvalidPurgeRetention(int retentionDays)
  {
    super(ErrorCodes.RETENTION_OUT_OF_RANGE);
    setDetail("retention", retentionDays);
  }
}
