package com.jalretia.modules.backup.v2;

/**
 * The checks a store runs before an operation uses it.
 */
public enum CheckType
{
  CASE_SENSITIVE,
  LOCK,
  LOCK_MUST_EXIST,
  THRESHOLD,
  CONSISTENCY,
  EMPTY,
  WRITE,
  READ
}
