/*
 * Locks and unlocks one wrapped account by switching its status between lockout and active. The
 * lock time is kept in zimbraPasswordLockoutLockedTime as LDAP generalized time. Every method
 * ignores a LockableAccount whose id differs: writes do nothing, and reads return false or null.
 */
package com.jalretia.modules.auth.methods;

import com.zimbra.cs.ldap.LdapDateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.lib.Clock;

public class ZalLockedOutAccountsRepository implements LockedOutAccountsRepository {

  private final Clock clock;
  private final Account account;

  public ZalLockedOutAccountsRepository(Clock clock, Account account) {
    this.clock = clock;
    this.account = account;
  }

  @Override public void lockout(LockableAccount account, Date lockoutTime) {
    if (account.getId().equals(this.account.getId())) {
      final Map<String, Object> attr = new HashMap<>(1);
      // The stored time comes from the injected clock, not from the lockoutTime argument.
      attr.put("zimbraPasswordLockoutLockedTime", LdapDateUtil.toGeneralizedTimeWithMs(new Date(this.clock.now())));
      this.account.modify(attr);
      this.account.setAccountStatus(new AccountStatus(AccountStatus.ACCOUNT_STATUS_LOCKOUT));
    }
  }

  @Override public boolean undoLockout(LockableAccount account) {
    // Returns true only when the ids match and the status is currently lockout, so undoing an
    // account that isn't locked changes nothing.
    if (
        account.getId().equals(this.account.getId()) &&
        isLockedOut(account)
    ) {
      this.account.setAccountStatus(new AccountStatus(AccountStatus.ACCOUNT_STATUS_ACTIVE));
      final Map<String, Object> attr = new HashMap<>(1);
      attr.put("zimbraPasswordLockoutLockedTime", "");
      this.account.modify(attr);
      return true;
    }
    return false;
  }

  @Override public boolean isLockedOut(LockableAccount account) {
    if (account.getId().equals(this.account.getId())) {
      return this.account.getAccountStatus().toString().equalsIgnoreCase(AccountStatus.ACCOUNT_STATUS_LOCKOUT);
    }
    return false;
  }

  @Override public Date getLockoutTime(LockableAccount account) {
    if (account.getId().equals(this.account.getId())) {
      return getGeneralizedTimeAttr("zimbraPasswordLockoutLockedTime", null);
    }
    return null;
  }

  @SuppressWarnings("SameParameterValue")
  private Date getGeneralizedTimeAttr(String name, Date defaultValue) {
    final String v = account.getAttr(name, true);
    if(v == null) {
      return defaultValue;
    }
    // An absent or unparsable timestamp gives the default, which getLockoutTime passes as null.
    final Date d = LdapDateUtil.parseGeneralizedTime(v);
    return d == null ? defaultValue : d;
  }


}
