/*
 * Counts failed OTP validations and invalidates the auth token, the OTP, or both once limits are
 * reached. Token failures are counted in memory per token id, while OTP failures are counted and
 * stored by the OTP repository. Both limits come from the domain config of the token's domain,
 * falling back to the global config when that domain cannot be loaded. A successful validation
 * clears both counters.
 */
package com.jalretia.modules.auth;

import com.jalretia.lib.ThrowingConsumer;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

@Singleton
public class RetryAttemptsOTPCounter {

  private final Provisioning provisioning;
  private final ConfigProvider configProvider;
  private final IOtpRepository otpRepository;
  /**
   * Keyed by token id and held only in this instance's memory, unlike OTP attempts, which the
   * repository stores.
   */
  private final CountersMap<String> retryCountsMap = new CountersMap<>();
  private final ZimbraAuthTokensRepository authTokensRepository;

  /**
   * Shared failure handlers that log only the error message, not the full exception text logged
   * elsewhere in this class.
   */
  private final static ThrowingConsumer<Throwable, RuntimeException> LOG_OTP = err ->
    ZELog.auth.err("Error invalidating OTP " + err.getMessage());

  private final static ThrowingConsumer<Throwable, RuntimeException> LOG_TOKEN = err ->
    ZELog.auth.err("Error invalidating token " + err.getMessage());

  @Inject
  public RetryAttemptsOTPCounter(
    Provisioning provisioning,
    ConfigProvider configProvider,
    ZimbraAuthTokensRepository authTokensRepository,
    IOtpRepository otpRepository
  ) {
    this.provisioning = provisioning;
    this.configProvider = configProvider;
    this.authTokensRepository = authTokensRepository;
    this.otpRepository = otpRepository;
  }

  public void successfulValidate(@Nonnull TokenInformation token, UUID otpId) {
    // Clears only the in-memory token count; the OTP attempt reset is done by the repository, and
    // its failure is logged but not rethrown.
    retryCountsMap.reset(token.tokenId());
    Try.of(() -> otpRepository.resetOtpAttempts(otpId))
      .ifFailure(err -> ZELog.auth.err(ZEUtils.exceptionToString(err)));

  }

  private long maxRetryBeforeInvalidateToken(String domainId) {
    Try<Domain> domainTry = Try.of(() -> provisioning.getDomainById(domainId));
    // If getDomainById fails, the global setting is used instead of the domain one.
    return domainTry.map(domain ->
      configProvider.getDomainConfig().getRetryBeforeTokenInvalidation(domain))
      .getOrElse(() -> configProvider.getGlobalConfig().getRetryBeforeTokenInvalidation());
  }

  private long maxRetryBeforeInvalidateOtp(String domainId) {
    Try<Domain> domainTry = Try.of(() -> provisioning.getDomainById(domainId));
    return domainTry.map(domain ->
      configProvider.getDomainConfig().getRetryBeforeOtpInvalidation(domain))
      .getOrElse(() -> configProvider.getGlobalConfig().getRetryBeforeOtpInvalidation());
  }

  public void unsuccessfulValidate(
    @Nonnull TokenInformation token,
    UUID otpId
  ) {
    // The domain id is read from the token's extra information and used only to choose which
    // limits apply.
    String domainId = token.extraInformation().getString("domain_id");
    String tokenId = token.tokenId();

    // The token check runs first and increments the in-memory count, so the token may already be
    // deleted before the OTP check runs.
    checkAndInvalidateToken(domainId, tokenId);

    checkAndInvalidateOtp(domainId, tokenId, otpId);
  }

  private void checkAndInvalidateToken(String domainId, String tokenId) {
    retryCountsMap.increment(tokenId);
    long maxRetryBeforeInvalidateToken = maxRetryBeforeInvalidateToken(domainId);

    // A limit of 0 disables token invalidation. Example with a limit of 3: the first two failures
    // leave counts 1 and 2 and the token stays; the third makes the count 3, the predicate holds,
    // reset is true and the token is deleted.
    boolean reset = retryCountsMap.resetIf(
      tokenId,
      numberOfRetries ->
        maxRetryBeforeInvalidateToken != 0
          && numberOfRetries >= maxRetryBeforeInvalidateToken
    );
    if(reset) {
      authTokensRepository.deleteToken(tokenId).ifFailure(LOG_TOKEN);
    }
  }

  private void checkAndInvalidateOtp(String domainId, String tokenId, UUID otpId) {
    long maxRetryBeforeInvalidateOtp = maxRetryBeforeInvalidateOtp(domainId);

    // The OTP limit is checked only when incrementOtpAttempts returns true and the OTP is found;
    // otherwise reset is false. Unlike the token limit, 0 is not special here, since any failed
    // count is at least 0. Example with a limit of 5: a stored count of 5 after the increment
    // makes reset true. Any exception in the chain is logged and also yields false.
    boolean reset = Try.of(() -> Optional.of(otpRepository.incrementOtpAttempts(otpId))
      .filter(it -> it)
      .map(__ -> otpRepository.getOtpById(otpId)
        .map(otp -> otp.getFailedAttempts() >= maxRetryBeforeInvalidateOtp)
        .orElse(false))
      .orElse(false))
      .getOrElse(err -> {
        ZELog.auth.err(ZEUtils.exceptionToString(err));
        return false;
      });


    if(reset) {
      // too many failed attempts: disable the OTP and invalidate the token
      Try.of(() -> otpRepository.updateOtp(otpId, false)).ifFailure(LOG_OTP);
      authTokensRepository.deleteToken(tokenId).ifFailure(LOG_TOKEN);
    }
  }

}
