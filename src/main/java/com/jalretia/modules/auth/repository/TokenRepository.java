/*
 * Stores tokens through jOOQ and converts each TokenRecord to a Token with fromRecord, trimming
 * the credential id and turning timestamps into epoch milliseconds. getTokens and
 * getTokensByAccount order tokens by expiration. getTokensByAccount also attaches each token's
 * newest audit row, running one audit query per token. Every removal method goes through remove,
 * which selects and deletes by the same condition in one transaction and returns the removed
 * tokens. Activation changes touch only the active flag of one token id.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.Audit;
import com.jalretia.modules.auth.database.auth.tables.Credential;
import com.jalretia.modules.auth.database.auth.tables.records.TokenRecord;
import com.jalretia.modules.auth.entities.Token;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * jOOQ-backed token storage. The remove methods read the tokens they are about to delete and
 * return them, so their host tokens can be invalidated afterwards.
 */
@Singleton
public class TokenRepository implements ITokenRepository {

  private static final com.jalretia.modules.auth.database.auth.tables.Token TOKEN =
      DefaultCatalog.DEFAULT_CATALOG.AUTH.TOKEN;
  private static final Credential CREDENTIAL = DefaultCatalog.DEFAULT_CATALOG.AUTH.CREDENTIAL;
  private static final Audit AUDIT = DefaultCatalog.DEFAULT_CATALOG.AUTH.AUDIT;

  private final DSLContext db;

  @Inject
  public TokenRepository(final AuthDSLContext authDSLContext) {
    this(authDSLContext.getDslContext());
  }

  public TokenRepository(final DSLContext db) {
    this.db = db;
  }

  /**
   * A NULL credential id stays null, and any other value is trimmed. A NULL host token id,
   * last-used time or initial address becomes an empty Optional.
   */
  private static Token fromRecord(TokenRecord record, List<com.jalretia.modules.auth.entities.Audit> audits) {
    return new Token(
        record.getId(),
        record.getUserId(),
        record.getCredentialId() == null ? null : record.getCredentialId().trim(),
        DateUtil.toMillis(record.getExpirationTimestamp()),
        record.getActive(),
        audits,
        Optional.ofNullable(record.getZimbraTokenId()),
        Optional.ofNullable(record.getLastUsed()).map(it -> new Timestamp(DateUtil.toMillis(it))),
        Optional.ofNullable(record.getInitialAddress())
    );
  }

  private static Token fromRecord(TokenRecord record) {
    return fromRecord(record, Collections.emptyList());
  }

  /**
   * Used by getTokens; ordering by expiration puts the tokens that expire soonest first.
   */
  private List<Token> select(Condition condition) {
    return db.selectFrom(TOKEN).where(condition).orderBy(TOKEN.EXPIRATION_TIMESTAMP).fetch()
        .map(TokenRepository::fromRecord);
  }

  /**
   * Reads and deletes the matching tokens in one transaction.
   */
  private List<Token> remove(Condition condition) {
    // Both statements share the transaction, so if the delete throws, the rows stay and no list is
    // returned. The returned list is not ordered.
    return db.transactionResult(configuration -> {
      final DSLContext tx = DSL.using(configuration);
      final List<Token> tokens = tx.selectFrom(TOKEN).where(condition).fetch()
          .map(TokenRepository::fromRecord);
      tx.deleteFrom(TOKEN).where(condition).execute();
      return tokens;
    });
  }

  @Override
  public Optional<Token> getTokenById(String tokenId) {
    return db.selectFrom(TOKEN).where(TOKEN.ID.eq(tokenId)).fetchOptional()
        .map(TokenRepository::fromRecord);
  }

  /**
   * Each token comes with its latest audit entry, when it has one.
   */
  @Override
  public List<Token> getTokensByAccount(String userId, Optional<String> credentialId,
      Optional<String> credentialLabel) {
    // Each filter that is present narrows the match; with both, a token must have that credential
    // id and also belong to a credential with that label.
    Condition where = TOKEN.USER_ID.eq(userId);
    if (credentialId.isPresent()) {
      where = where.and(TOKEN.CREDENTIAL_ID.eq(credentialId.get()));
    }
    // The label subquery is limited to the same user, so another account's credential with that
    // label cannot match.
    if (credentialLabel.isPresent()) {
      where = where.and(TOKEN.CREDENTIAL_ID.in(
          DSL.select(CREDENTIAL.ID).from(CREDENTIAL)
              .where(CREDENTIAL.USER_ID.eq(userId).and(CREDENTIAL.LABEL.eq(credentialLabel.get())))));
    }
    // Each token gets its own audit lookup, so the number of queries grows with the number of
    // tokens returned.
    return db.selectFrom(TOKEN).where(where).orderBy(TOKEN.EXPIRATION_TIMESTAMP).fetch()
        .map(record -> fromRecord(record, latestAudit(record.getId())));
  }

  private List<com.jalretia.modules.auth.entities.Audit> latestAudit(String tokenId) {
    // Newest audit first, limited to one row, so the list holds zero or one entry.
    return db.selectFrom(AUDIT)
        .where(AUDIT.TOKEN_ID.eq(tokenId))
        .orderBy(AUDIT.TIMESTAMP.desc())
        .limit(1)
        .fetch()
        .map(audit -> new com.jalretia.modules.auth.entities.Audit(
            audit.getIpAddress(),
            audit.getDeviceId(),
            audit.getUserAgent(),
            audit.getProtocol(),
            audit.getServiceName(),
            audit.getSuccessful(),
            DateUtil.toMillis(audit.getTimestamp())));
  }

  @Override
  public List<Token> removeExpiredTokens(LocalDateTime toDate) {
    // Strictly before toDate: a token expiring exactly at toDate is kept.
    return remove(TOKEN.EXPIRATION_TIMESTAMP.lt(toDate));
  }

  @Override
  public List<Token> removeTokensByUser(String accountId) {
    return remove(TOKEN.USER_ID.eq(accountId));
  }

  @Override
  public List<Token> removeTokensByCredential(String credentialId, String accountId) {
    return remove(TOKEN.USER_ID.eq(accountId).and(TOKEN.CREDENTIAL_ID.eq(credentialId)));
  }

  @Override
  public List<Token> removeTokensForDisabledCredentials() {
    // Matches on the (credential id, user id) pair, so a disabled credential of one account never
    // removes tokens of another account with the same credential id. Tokens with a NULL credential
    // id do not match.
    return remove(DSL.row(TOKEN.CREDENTIAL_ID, TOKEN.USER_ID).in(
        DSL.select(CREDENTIAL.ID, CREDENTIAL.USER_ID).from(CREDENTIAL)
            .where(CREDENTIAL.ENABLED.eq(false))));
  }

  /**
   * A blank credential id is stored as NULL.
   */
  @Override
  public boolean addToken(Token token) {
    // True when the insert wrote a row. An empty host token id, last-used time or address is
    // stored as NULL.
    return db.executeInsert(new TokenRecord(
        token.getId(),
        token.getUserId(),
        StringUtils.isBlank(token.getCredentialId()) ? null : token.getCredentialId(),
        DateUtil.asLocalDate(token.getExpiration()),
        token.isActive(),
        token.getZimbraTokenId().orElse(null),
        token.getLastUsed().map(DateUtil::asLocalDate).orElse(null),
        token.getIpAddress().orElse(null)
    )) > 0;
  }

  @Override
  public boolean isTokenValidById(String tokenId) {
    // Checks only that the id exists; unlike isTokenActiveById, neither the active flag nor the
    // expiration is checked.
    return db.fetchExists(db.selectFrom(TOKEN).where(TOKEN.ID.eq(tokenId)));
  }

  @Override
  public boolean isTokenActiveById(String tokenId) {
    return db.fetchExists(db.selectFrom(TOKEN).where(TOKEN.ID.eq(tokenId).and(TOKEN.ACTIVE.eq(true))));
  }

  @Override
  public List<Token> deleteToken(String tokenId) {
    // Returns the deleted tokens; the list is empty when no token has that id.
    return remove(TOKEN.ID.eq(tokenId));
  }

  @Override
  public boolean activateToken(String tokenId) {
    return updateTokenActive(tokenId, true);
  }

  @Override
  public boolean deactivateToken(String tokenId) {
    return updateTokenActive(tokenId, false);
  }

  @Override
  public boolean updateTokenActive(String tokenId, boolean isActive) {
    // False when no token has the id; activateToken and deactivateToken both delegate here.
    return db.update(TOKEN).set(TOKEN.ACTIVE, isActive).where(TOKEN.ID.eq(tokenId)).execute() > 0;
  }

  @Override
  public List<Token> getTokens() {
    // An always-true condition lets select list every token by expiration, without audits.
    return select(DSL.trueCondition());
  }
}
