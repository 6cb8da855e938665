package com.jalretia.modules.core.oplog;

import com.jalretia.lib.Optional;
import com.jalretia.lib.operations.OperationExitStatus;
import com.jalretia.lib.operations.OperationId;

/**
 * One operation as the operation log tells it: its id and how it ended; the exit code is empty
 * while the log has no end for it.
 */
public class LogOperationInfo
{
  private final OperationId                   mOperationId;
  private final Optional<OperationExitStatus> mExitCode;

  public LogOperationInfo(OperationId operationId, String module, String name, Optional<OperationExitStatus> exitCode)
  {
    mOperationId = operationId;
    mExitCode = exitCode;
  }

  public OperationId getOperationId()
  {
    return mOperationId;
  }

  public Optional<OperationExitStatus> getExitCode()
  {
    return mExitCode;
  }
}
