/*
 * Declares storage operations for one-time-password entries and their static codes: lookups by
 * entry id or account, inserts that report separate row counts, enable and failed-attempt updates,
 * availability checks and deletes.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.openzal.zal.Pair;

public interface IOtpRepository {

  Optional<OtpTableRecord> getOtpById(UUID otpId);

  /**
   * OtpRepository returns only enabled entries here; disabled ones come from
   * getDisabledOtpByUserId.
   */
  List<OtpTableRecord> getOtpByUserId(String accountId);

  @VisibleForTesting
  List<OtpTableRecord> getDisabledOtpByUserId(String accountId);

  Optional<StaticOtpCodeTable> getStaticOtpCodeByOtpIdAndCode(UUID otpId, String staticCode);

  List<StaticOtpCodeTable> getStaticOtpCodeByOtpId(UUID otpId);

  int deleteOtpByUserId(String accountId);

  int deleteStaticCodesByUserId(String accountId);

  int deleteOtpById(UUID otpId);

  /**
   * OtpRepository returns the inserted entry row count first and the static code row count second,
   * with zero when no entry carries codes.
   */
  Pair<Integer, Integer> addOneTimePassword(OtpTableRecord otp);

  Pair<Integer, Integer> addOneTimePasswordList(List<OtpTableRecord> otpList);

  boolean checkOtpPinAvailable(String accountId, Integer pin);

  int resetOtpAttempts(UUID otpId);

  int updateOtp(UUID otpId, boolean isEnabled);

  boolean incrementOtpAttempts(UUID otpID);

  int addOtpStaticCode(List<StaticOtpCodeTable> staticCodes);

  int deleteStaticCode(UUID otpId, String staticCode);

  boolean checkOTPLabelAvailability(String accountId, String label);
}
