/*
 * Tests the auth module's token, credential, trusted device and timestamp repositories against a
 * fresh in-memory HSQLDB database for each test. setUp opens the database under a random name and
 * lets AuthDbUpdaterService create the schema. It then builds the one context that all
 * repositories share; tearDown stops the handler. Each test stores rows through one repository and
 * checks them through the same one or another, for example tokens losing validity when their
 * credential is deleted.
 */
package com.jalretia.modules.auth;

import com.jalretia.modules.auth.db.AuthHsqlDbHandler;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.repository.AuthDSLContext;
import com.jalretia.modules.auth.repository.AuthTimestampRepository;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.auth.repository.TrustedDeviceRepository;
import com.jalretia.modules.auth.services.AuthDbUpdaterService;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import org.jooq.exception.DataAccessException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthRepositoriesTest {

  /**
   * One hour in milliseconds, used to put expirations before or after now.
   */
  private static final long HOUR = 3_600_000L;

  private AuthHsqlDbHandler handler;
  private AuthDSLContext db;

  @BeforeEach
  void setUp() throws Exception {
    // A random database name, so no test sees rows left by another in the same JVM.
    handler = new AuthHsqlDbHandler("jdbc:hsqldb:mem:auth" + UUID.randomUUID(), "SA", "");
    handler.start();
    // Must run after start and before the repositories are used, since they need the tables it
    // creates.
    new AuthDbUpdaterService(handler).start();
    db = new AuthDSLContext(handler);
  }

  @AfterEach
  void tearDown() {
    handler.stop();
  }

  @Test
  void aStoredTokenIsFoundActivatedAndRemovedWithItsCredential() {
    CredentialRepository credentials = new CredentialRepository(db);
    TokenRepository tokens = new TokenRepository(db);
    Credential credential = Credential.fromPlainTextPassword("secret", "phone");
    credentials.addCredential("user-1", credential);
    long expiration = System.currentTimeMillis() + HOUR;
    // An inactive token tied to the credential, expiring in an hour, with both optional fields
    // set.
    tokens.addToken(new Token("t-1", "user-1", credential.getId(), expiration, false,
        Optional.of(7), Optional.of("10.0.0.1")));

    Token stored = tokens.getTokenById("t-1").get();
    assertEquals(credential.getId(), stored.getCredentialId());
    assertEquals(Optional.of("10.0.0.1"), stored.getIpAddress());
    // Stored with active false, so it counts as inactive until activateToken changes it.
    assertFalse(tokens.isTokenActiveById("t-1"));
    assertTrue(tokens.activateToken("t-1"));
    assertTrue(tokens.isTokenActiveById("t-1"));

    assertTrue(credentials.deleteCredential("user-1", credential.getId()));
    // Deleting the credential invalidates the tokens that reference it.
    assertFalse(tokens.isTokenValidById("t-1"));
  }

  @Test
  void removingExpiredTokensKeepsTheValidOnes() {
    TokenRepository tokens = new TokenRepository(db);
    long now = System.currentTimeMillis();
    // Two tokens with no credential: one expired an hour ago and one expires in an hour.
    tokens.addToken(new Token("old", "u", null, now - HOUR, true, Optional.empty(), Optional.empty()));
    tokens.addToken(new Token("new", "u", null, now + HOUR, true, Optional.empty(), Optional.empty()));

    // removeExpiredTokens returns the tokens it removed, and old is the only one among them.
    assertEquals(Collections.singletonList("old"),
        tokens.removeExpiredTokens(com.jalretia.modules.auth.repository.DateUtil.asLocalDate(now))
            .stream().map(Token::getId).collect(java.util.stream.Collectors.toList()));
    assertTrue(tokens.isTokenValidById("new"));
  }

  @Test
  void credentialsCheckPasswordsAndKeepLabelsUnique() {
    CredentialRepository credentials = new CredentialRepository(db);
    credentials.addCredential("user-1", Credential.fromPlainTextPassword("secret", "phone")
        .withServices(Credential.Service.EAS));

    // The stored password answers check against the plain text it was created from.
    Credential stored = credentials.getEnabledCredentials("user-1").get(0);
    assertTrue(stored.getPassword().check("secret"));
    assertFalse(stored.getPassword().check("other"));
    assertTrue(credentials.existEnabledCredentialForService("user-1", "EAS"));
    assertFalse(credentials.existEnabledCredentialForService("user-1", "Imap"));
    // A second credential with the same label for the same user violates a database constraint,
    // which surfaces as jOOQ's DataAccessException.
    assertThrows(DataAccessException.class, () -> credentials.addCredential("user-1",
        Credential.fromPlainTextPassword("another", "phone")));
  }

  @Test
  void trustedDevicesExpireUnlessTrustedForever() {
    TrustedDeviceRepository devices = new TrustedDeviceRepository(db);
    long now = System.currentTimeMillis();
    // dev-1 expired an hour ago; dev-2 has an expiration of 0 and no IP.
    devices.addTrustedDevice("dev-1", "10.0.0.1", "user-1", now - HOUR);
    devices.addTrustedDevice("dev-2", null, "user-1", 0);

    assertEquals(1, devices.getTrustedDeviceByAccountIdAndIp("user-1", "10.0.0.1").size());
    // Returns true because dev-1 was removed; dev-2, with expiration 0, is kept.
    assertTrue(devices.removeTrustedDeviceByExpiration(now));
    assertTrue(devices.getTrustedDeviceByAccountIdAndDeviceId("user-1", "dev-1").isEmpty());
    // A null IP reads back as an empty Optional.
    assertEquals(Optional.empty(),
        devices.getTrustedDeviceByAccountIdAndDeviceId("user-1", "dev-2").get(0).getIp());
    // A null device id is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> devices.addTrustedDevice(null, "", "user-1", 0));
  }

  @Test
  void theAuthTimestampIsTheLatestCredentialChange() {
    AuthTimestampRepository timestamps = new AuthTimestampRepository(db);
    // 0 while no credential has been added.
    assertEquals(0L, timestamps.getTimeStamp());

    // One second of slack on each side of the add absorbs clock granularity.
    long before = System.currentTimeMillis() - 1000;
    new CredentialRepository(db).addCredential("user-1", Credential.fromPlainTextPassword("secret", "phone"));
    long stamp = timestamps.getTimeStamp();
    assertTrue(stamp >= before && stamp <= System.currentTimeMillis() + 1000, String.valueOf(stamp));
  }
}
