package com.jalretia.lib.operations;

/**
 * Life of an operation in the manager: QUEUED until a worker takes it, STARTED while it runs,
 * STOPPING once a stop was asked of a running operation, DISMISSED when it has left the manager
 * (ended, or removed before it started).
 */
public enum OperationState
{
  QUEUED,
  STARTED,
  STOPPING,
  DISMISSED
}
