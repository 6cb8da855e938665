package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.entities.Token;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

/**
 * Token storage. The remove and delete methods return the tokens they removed, so callers can act
 * on each of them afterwards.
 */
public interface ITokenRepository {

  /**
   * Select token by uuid
   *
   * @param tokenId           token uuid to search
   * @return                  the token found if exists, else an empty optional
   */
  Optional<Token> getTokenById(String tokenId);

  /**
   * Select token by user id
   *
   * @param userId            uuid of the user to search
   * @param credentialId      optional uuid of the password to search
   * @return                  a list of token associated to the user
   */
  List<Token> getTokensByAccount(String userId, Optional<String> credentialId,
      Optional<String> deviceId);

  /**
   * Delete expired token before the toDate param
   *
   * @param toDate              date threshold to delete expired token
   * @return                    a list of deleted tokens
   */
  List<Token> removeExpiredTokens(LocalDateTime toDate);


  /**
   * Delete all token of an user.
   *
   * @param accountId         uuid of the user
   * @return                  a list of deleted tokens
   */
  List<Token> removeTokensByUser(String accountId);

  /**
   *  Delete all tokens related to a credential of an user.
   *
   * @param credentialId      uuid of the credential
   * @param accountId         uuid of the user
   * @return                  a list of deleted tokens
   */
  List<Token> removeTokensByCredential(String credentialId, String accountId);

  /**
   * Delete all tokens of disabled credentials.
   *
   * @return  a list of deleted tokens
   */
  List<Token> removeTokensForDisabledCredentials();

  /**
   * Insert a new token in the repository
   *
   * @param token             token to store
   * @return  true if the token was inserted
   */
  boolean addToken(Token token);

  /**
   * Checks validity by token id. This is a separate check from isTokenActiveById.
   */
  boolean isTokenValidById(String tokenId);

  /**
   * Active is the flag that activateToken, deactivateToken and updateTokenActive set.
   */
  boolean isTokenActiveById(String tokenId);

  /**
   * Delete a token
   *
   * @param tokenId   token uuid
   * @return          the deleted tokens
   */
  List<Token> deleteToken(String tokenId);

  /**
   * Mark a token as active
   * @param tokenId token uuid
   * @return        true if the token was activated
   */
  boolean activateToken(String tokenId);

  /**
   * Mark a token as inactive (revoked)
   *
   * @param tokenId token uuid
   * @return        true if the token was deactivated
   */
  boolean deactivateToken(String tokenId);

  /**
   * Set the active status of a token
   *
   * @param tokenId     token uuid
   * @param isActive    update status
   * @return            true if the status was updated
   */
  boolean updateTokenActive(String tokenId, boolean isActive);

  /**
   * Returns every stored token with no account filter.
   */
  List<Token> getTokens();
}
