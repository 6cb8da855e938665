/*
 * Per-account lockout record: whether the account is locked, since when, and setting or lifting
 * it.
 */
package com.jalretia.modules.auth.methods;

import java.util.Date;

public interface LockedOutAccountsRepository {
  void lockout(LockableAccount account, Date date);

  boolean undoLockout(LockableAccount account);

  boolean isLockedOut(LockableAccount account);

  Date getLockoutTime(LockableAccount account);
}
