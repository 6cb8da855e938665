package com.jalretia.modules.auth.repository;

import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.auth.entities.Token;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Provisioning;

/**
 * Removes tokens and invalidates the host auth tokens they carry, so that a removed token cannot
 * be used through the host either; also issues host auth tokens.
 */
@Singleton
public class ZimbraAuthTokensRepository {

  private final ITokenRepository tokenRepository;
  private final Provisioning provisioning;
  private final AuthProvider authProvider;

  @Inject
  public ZimbraAuthTokensRepository(ITokenRepository tokenRepository, Provisioning provisioning,
      AuthProvider authProvider) {
    this.tokenRepository = tokenRepository;
    this.provisioning = provisioning;
    this.authProvider = authProvider;
  }

  private Try<List<Token>> removeAndInvalidate(Supplier<List<Token>> remove) {
    return Try.of(remove::get).ifPresent(tokens -> invalidateTokens(
        tokens.stream()
            .filter(token -> token.getZimbraTokenId().isPresent())
            .collect(Collectors.groupingBy(
                Token::getUserId,
                Collectors.mapping(token -> token.getZimbraTokenId().get(), Collectors.toSet())))
    ));
  }

  public Try<List<Token>> removeExpiredTokens(LocalDateTime toDate) {
    return removeAndInvalidate(() -> tokenRepository.removeExpiredTokens(toDate));
  }

  public Try<List<Token>> removeTokensForDisabledCredentials() {
    return removeAndInvalidate(tokenRepository::removeTokensForDisabledCredentials);
  }

  public Try<List<Token>> removeTokensByUser(String accountId) {
    return removeAndInvalidate(() -> tokenRepository.removeTokensByUser(accountId));
  }

  public Try<List<Token>> deleteToken(String tokenId) {
    return removeAndInvalidate(() -> tokenRepository.deleteToken(tokenId));
  }

  /**
   * Invalidates the host tokens of each account by id. An account that no longer exists has no
   * host tokens left; a failure is logged and the others still go ahead.
   */
  public void invalidateTokens(Map<String, Set<Integer>> accountTokenIds) {
    accountTokenIds.forEach((accountId, tokenIds) -> {
      final Account account = provisioning.getAccountById(accountId);
      if (account == null) {
        return;
      }
      tokenIds.forEach(tokenId -> Try.of(() -> {
        authProvider.invalidateAuthToken(account, tokenId);
        return null;
      }).ifFailure(err -> ZELog.auth.warn(ZEUtils.exceptionToString(err))));
    });
  }

  public Try<AuthToken> createAuthTokenForAccount(Account account) {
    return Try.of(() -> authProvider.createAuthToken(account));
  }
}
