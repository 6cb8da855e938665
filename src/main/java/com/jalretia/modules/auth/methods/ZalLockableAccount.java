/*
 * Exposes an account's password-lockout policy attributes through LockableAccount. When values are
 * missing, lockout is disabled, the duration and failure lifetime are zero, and the limit is ten
 * failures. Both time settings are interval strings parsed by DateUtil.getTimeInterval with the
 * given default.
 */
package com.jalretia.modules.auth.methods;

import com.zimbra.common.util.DateUtil;

import org.openzal.zal.Account;

public class ZalLockableAccount implements LockableAccount {

  private final Account account;

  public ZalLockableAccount(Account account) {
    this.account = account;
  }

  @Override public String getId() {
    return account.getId();
  }

  @Override public boolean isLockoutEnabled() {
    return account.getBooleanAttr("zimbraPasswordLockoutEnabled", false);
  }

  @Override public long getLockoutDuration() {
    return getTimeInterval("zimbraPasswordLockoutDuration", 0);
  }

  @Override public long getLoginMaxFailures() {
    return getLongAttr("zimbraPasswordLockoutMaxFailures", 10);
  }

  @Override public long getLockoutFailureLifetime() {
    return getTimeInterval("zimbraPasswordLockoutFailureLifetime", 0);
  }

  private long getTimeInterval(String name, long defaultValue) {
    final String v = account.getAttr(name, true);
    return DateUtil.getTimeInterval(v, defaultValue);
  }

  @SuppressWarnings("SameParameterValue")
  private long getLongAttr(String name, int defaultValue) {
    final String v = account.getAttr(name, true);
    try {
      // A missing or non-numeric value such as "ten" yields the default, so the limit stays at 10.
      return v == null ? defaultValue : Long.parseLong(v);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
