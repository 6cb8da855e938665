/*
 * Stores login-failure timestamps for one wrapped account in its zimbraPasswordLockoutFailureTime
 * multi-value attribute. Each method acts only when the given LockableAccount has the wrapped
 * account's id; for any other id, writes do nothing and reads return an empty list.
 */
package com.jalretia.modules.auth.methods;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;

public class ZalFailedLoginsRepository implements FailedLoginsRepository {

  private final Account account;

  public ZalFailedLoginsRepository(Account account) {
    this.account = account;
  }

  @Override public void setLoginFailures(LockableAccount account, Collection<String> failures) {
    if (account.getId().equals(this.account.getId())) {
      final Map<String, Object> attr = new HashMap<>(1);
      attr.put("zimbraPasswordLockoutFailureTime", failures);
      this.account.modify(attr);
    }
  }

  @Override public void reset(LockableAccount account) {
    if (account.getId().equals(this.account.getId())) {
      final Map<String, Object> attr = new HashMap<>(1);
      // Writing an empty value clears all stored failure times in a single modify.
      attr.put("zimbraPasswordLockoutFailureTime", "");
      this.account.modify(attr);
    }
  }

  @Override public Collection<String> getLoginFailures(LockableAccount account) {
    if (account.getId().equals(this.account.getId())) {
      return this.account.getMultiAttr("zimbraPasswordLockoutFailureTime");
    }
    return Collections.emptyList();
  }
}
