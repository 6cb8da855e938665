package com.jalretia.modules.sproxyd.papi;

/**
 * The outcome of one prerequisite check on one server.
 */
public enum PrerequisiteCodes
{
  OK,
  MISSING_DIR,
  MISSING_WRITE_PERMISSION,
  CONFLICT,
  UNKNOWN
}
