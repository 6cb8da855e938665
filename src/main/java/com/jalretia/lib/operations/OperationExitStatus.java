package com.jalretia.lib.operations;

/**
 * How an operation ended. Interrupted is for operations that were still running when the server
 * went down.
 */
public enum OperationExitStatus
{
  Successful,
  Failed,
  Stopped,
  Removed,
  Interrupted
}
