/*
 * Lockout settings of one account read by AccountLockoutPolicy; durations are milliseconds.
 */
package com.jalretia.modules.auth.methods;

public interface LockableAccount {
  String getId();

  boolean isLockoutEnabled();

  long getLockoutDuration();

  long getLoginMaxFailures();

  long getLockoutFailureLifetime();
}
