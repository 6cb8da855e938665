/*
 * Decides per account whether login is blocked and records failed and successful attempts.
 * isLockedOut combines the account's own settings with the lockout record. failedLogin drops stale
 * failure timestamps, stores the rest plus the current one, and locks the account once the count
 * reaches the maximum. successfulLogin lifts an expired lockout and clears failures. Timestamps
 * are LDAP generalized-time strings computed from the injected clock.
 */
package com.jalretia.modules.auth.methods;

import com.tordara.jalretia.lib.log.ZELog;
import com.zimbra.cs.ldap.LdapDateUtil;

import java.util.Collection;
import java.util.Date;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openzal.zal.lib.Clock;

public class AccountLockoutPolicy {

  private final Clock clock;
  private final LockableAccount account;
  private final FailedLoginsRepository failedLoginsRepository;
  private final LockedOutAccountsRepository lockedOutAccountsRepository;

  public AccountLockoutPolicy(Clock clock,
      LockableAccount account,
      FailedLoginsRepository failedLoginsRepository,
      LockedOutAccountsRepository lockedOutAccountsRepository) {
    this.clock = clock;
    this.account = account;
    this.failedLoginsRepository = failedLoginsRepository;
    this.lockedOutAccountsRepository = lockedOutAccountsRepository;
  }

  public boolean isLockedOut() {
    return lockoutIsEnabled() && statusIsLockout() && !isLockoutExpired();
  }

  private boolean lockoutIsEnabled() {
    return account.isLockoutEnabled();
  }

  private boolean statusIsLockout() {
    return lockedOutAccountsRepository.isLockedOut(account);
  }

  private boolean isLockoutExpired() {
    Date locked = lockedOutAccountsRepository.getLockoutTime(account);
    long duration = account.getLockoutDuration();
    // A missing lockout time counts as expired, and a duration of 0 never expires; example: locked
    // at 1,000,000 ms with duration 600,000, a clock at 1,700,000 is past 1,600,000, so the
    // lockout has expired.
    return locked == null
        || (duration != 0 && clock.now() > (locked.getTime() + duration));
  }

  public void failedLogin() {
    if (lockoutIsEnabled()) {
      long maxFailures = account.getLoginMaxFailures();
      Collection<String> failures = getFailureTimes();
      failedLoginsRepository.setLoginFailures(account, failures);
      // Example: with a maximum of 3, two unexpired stored failures plus this one give 3, which
      // locks the account unless it is already actively locked out.
      if ((failures.size() >= maxFailures) && !isLockedOut()) {
        ZELog.auth.err("account lockout due to too many failed logins");
        lockedOutAccountsRepository.lockout(account, new Date());
      }
    }
  }

  public void successfulLogin() {
    if (lockoutIsEnabled()
        && isLockoutExpired()
        && lockedOutAccountsRepository.undoLockout(account)) {
      // Failures are cleared only when undoLockout reports true.
      failedLoginsRepository.reset(account);
      ZELog.auth.info("account re-activated from lockout status upon successful login");
    }
  }

  private Collection<String> getFailureTimes() {
    long duration = account.getLockoutFailureLifetime();
    String expiredTime = LdapDateUtil.toGeneralizedTimeWithMs(new Date(clock.now() - duration));
    return Stream.concat(
        failedLoginsRepository.getLoginFailures(account)
            .stream()
            .filter(isNotExpired(expiredTime)),
        Stream.of(now())
    )
        .collect(Collectors.toList());
  }

  private String now() {
    return LdapDateUtil.toGeneralizedTimeWithMs(new Date(clock.now()));
  }

  private Predicate<String> isNotExpired(String expiredTime) {
    return failureTime -> failureTime.compareTo(expiredTime) >= 0;
  }
}
