/*
 * Per-account store of failed-login timestamp strings, read, rewritten and reset by
 * AccountLockoutPolicy.
 */
package com.jalretia.modules.auth.methods;

import java.util.Collection;

public interface FailedLoginsRepository {
  void setLoginFailures(LockableAccount account, Collection<String> failures);

  void reset(LockableAccount account);

  Collection<String> getLoginFailures(LockableAccount account);
}
