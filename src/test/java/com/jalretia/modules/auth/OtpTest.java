/*
 * Tests TOTP secret creation and code validation, and the lockout policy when the lockout duration
 * is zero. at builds a Clock fixed at one instant, so validators check codes at a known time.
 * codeAt computes the expected code with the TOTP library's DefaultCodeGenerator from the
 * creator's secret, algorithm, digits and period. validator builds the module's validator from the
 * same values with a chosen discrepancy, so codes made outside the module are checked by its own
 * validator.
 */
package com.jalretia.modules.auth;

import com.jalretia.modules.auth.methods.AccountLockoutPolicy;
import com.jalretia.modules.auth.methods.LockableAccount;
import com.jalretia.modules.auth.methods.LockedOutAccountsRepository;
import com.jalretia.modules.auth.otp.OtpCreator;
import com.jalretia.modules.auth.otp.OtpCreatorFactory;
import com.jalretia.modules.auth.otp.OtpValidator;
import com.jalretia.modules.auth.otp.OtpValidatorFactory;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.HashingAlgorithm;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.openzal.zal.lib.Clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OtpTest {

  private static Clock at(long millis) {
    return new Clock() {
      @Override
      public long now() {
        return millis;
      }

      @Override
      public Calendar getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
      }

      @Override
      public Calendar getDaysFromNow(int days) {
        // Starts from the fixed instant and moves it by the given number of days, so every call
        // gives the same result.
        Calendar calendar = getCurrentTime();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar;
      }
    };
  }

  private static String codeAt(OtpCreator otp, long millis) throws Exception {
    // The time-step counter is seconds divided by the period: 1 700 000 000 s / 30 = 56 666 666 at
    // the tests' now.
    return new DefaultCodeGenerator(HashingAlgorithm.valueOf(otp.getAlgorithm()), otp.getDigits())
        .generate(otp.getSecret(), millis / 1000 / otp.getPeriod());
  }

  private static OtpValidator validator(OtpCreator otp, int discrepancy, long now) {
    return new OtpValidatorFactory(otp.getSecret(), otp.getAlgorithm(), otp.getDigits(),
        otp.getPeriod(), discrepancy, at(now)).create();
  }

  @Test
  void aCreatedTotpAcceptsItsCurrentCodeOnly() throws Exception {
    OtpCreator otp = new OtpCreatorFactory("OTP-user@example.com", Optional.empty(), "example.com",
        "SHA1", 6, 30).create();
    long now = 1_700_000_000_000L;

    // With no length given, the secret has 32 characters.
    assertEquals(32, otp.getSecret().length());
    assertTrue(otp.generateOtpUri().getOrThrow().toString().startsWith("otpauth://totp/"));
    assertTrue(validator(otp, 0, now).validateOtpCode(codeAt(otp, now)));
    // 60 s earlier falls at counter 56 666 664, two steps back, which a discrepancy of 0 rejects.
    assertFalse(validator(otp, 0, now).validateOtpCode(codeAt(otp, now - 60_000)));
  }

  @Test
  void discrepancyAcceptsTheNeighbouringPeriods() throws Exception {
    OtpCreator otp = new OtpCreatorFactory("l", Optional.of(16), "i", "SHA256", 8, 30).create();
    long now = 1_700_000_000_000L;

    // 30 s back is counter 56 666 665, one step, inside a discrepancy of 1; 90 s back is 56 666
    // 663, three steps, outside it.
    assertTrue(validator(otp, 1, now).validateOtpCode(codeAt(otp, now - 30_000)));
    assertFalse(validator(otp, 1, now).validateOtpCode(codeAt(otp, now - 90_000)));
  }

  @Test
  void anUnknownAlgorithmFallsBackToSha1OnBothSides() throws Exception {
    OtpCreator otp = new OtpCreatorFactory("l", Optional.empty(), "i", "md5", 6, 30).create();
    long now = 1_700_000_000_000L;

    // The creator keeps SHA1 when given md5, so codeAt generates with SHA1.
    assertEquals("SHA1", otp.getAlgorithm());
    // The validator is also given md5 and has to fall back in the same way, or the SHA1 code would
    // not match.
    assertTrue(new OtpValidatorFactory(otp.getSecret(), "md5", 6, 30, 0, at(now)).create()
        .validateOtpCode(codeAt(otp, now)));
  }

  @Test
  void aLockoutWithZeroDurationLastsUntilAnAdministratorLiftsIt() {
    LockableAccount account = new LockableAccount() {
      public String getId() { return "id-a"; }
      public boolean isLockoutEnabled() { return true; }
      public long getLockoutDuration() { return 0; }
      public long getLoginMaxFailures() { return 3; }
      public long getLockoutFailureLifetime() { return 3_600_000L; }
    };
    // Reports the account as locked since 1 700 000 000 000 ms.
    LockedOutAccountsRepository lockedOut = new LockedOutAccountsRepository() {
      public void lockout(LockableAccount a, Date date) { }
      public boolean undoLockout(LockableAccount a) { return true; }
      public boolean isLockedOut(LockableAccount a) { return true; }
      public Date getLockoutTime(LockableAccount a) { return new Date(1_700_000_000_000L); }
    };

    // The clock is 86 400 000 ms, one day, after the lockout time; with a duration of 0 the
    // account is still locked.
    assertTrue(new AccountLockoutPolicy(at(1_700_086_400_000L), account, null, lockedOut).isLockedOut());
  }
}
