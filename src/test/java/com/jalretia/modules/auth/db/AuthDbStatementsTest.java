/*
 * Checks that restoring two encoded tokens into a fresh in-memory HSQLDB database stores both, and
 * that reading them back keeps the id, user, active flag and optional number. The updater service
 * runs on the started handler before any statement is used. The handler is stopped in finally, so
 * a failed assertion still releases the database.
 */
package com.jalretia.modules.auth.db;

import com.jalretia.modules.auth.entities.Audit;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.services.AuthDbUpdaterService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuthDbStatementsTest {

  @Test
  void restoredTokensAreStoredOneRowEachWithEveryColumn() throws Exception {
    // A random UUID in the JDBC URL gives each run its own in-memory database, so no rows from
    // other runs appear.
    AuthHsqlDbHandler handler = new AuthHsqlDbHandler("jdbc:hsqldb:mem:auth" + UUID.randomUUID(), "SA", "");
    handler.start();
    try {
      new AuthDbUpdaterService(handler).start();
      AuthDbStatements statements = new AuthDbStatements(handler, null, null, null);
      Token.Encoder encoder = new Token.Encoder(new Audit.Encoder());
      long expiration = System.currentTimeMillis() + 3_600_000L;

      assertEquals(2, statements.restoreTokens(List.of(
          encoder.encode(new Token("t-1", "user-1", null, expiration, true, Optional.of(7), Optional.empty())),
          encoder.encode(new Token("t-2", "user-2", null, expiration, false, Optional.empty(), Optional.empty()))
      )).getOrThrow());

      List<String> tokens = new ArrayList<>();
      statements.getTokens().forEachRemaining(token -> tokens.add(
          token.getId() + " " + token.getUserId() + " " + token.isActive() + " " + token.getZimbraTokenId()));
      // A null comparator sorts by natural String order, so the assertion does not depend on the
      // order in which getTokens yields rows.
      tokens.sort(null);
      assertEquals(List.of("t-1 user-1 true Optional[7]", "t-2 user-2 false Optional.empty"), tokens);
    } finally {
      handler.stop();
    }
  }
}
