/*
 * Holds a stored token as an immutable value and turns it into a Container through the nested
 * Encoder. The Encoder always writes id, owner, expiration and active flag. It writes the
 * credential id, zimbraTokenId and last-use time only when they are present, so a reader must
 * treat those three keys as optional. Audits are encoded one by one through the injected
 * Audit.Encoder and nested as a list container, so an empty audit list still yields the audits
 * key. The IP address is kept on the object only; the encoder does not write it.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_ACTIVE;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_AUDITS;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_CREDENTIAL_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_EXPIRATION_TIMESTAMP;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_LAST_USED;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_USER_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TOKEN_ZIMBRA_TOKEN_ID;

/**
 * A stored token: its id, owner, the credential it was issued for (null when none), expiration in
 * epoch milliseconds and active flag, with the latest audit entries when they were read along.
 */
public class Token {

  private final String                 id;
  private final String                 userId;
  private final String                 credentialId;
  private final long                   expiration;
  private final boolean                active;
  private final List<Audit>            audits;
  private final Optional<Integer>      zimbraTokenId;
  private final Optional<Timestamp>    lastUsed;
  private final Optional<String>       ipAddress;

  /**
   * Short form for a token built without its audits and last-use time. It passes an empty list
   * rather than null so that Encoder.encode can stream the audits.
   */
  public Token(String id, String userId, String credentialId, long expiration, boolean active,
      Optional<Integer> zimbraTokenId, Optional<String> ipAddress) {
    this(id, userId, credentialId, expiration, active, Collections.emptyList(), zimbraTokenId,
        Optional.empty(), ipAddress);
  }

  public Token(String id, String userId, String credentialId, long expiration, boolean active,
      List<Audit> audits, Optional<Integer> zimbraTokenId, Optional<Timestamp> lastUsed,
      Optional<String> ipAddress) {
    this.id = id;
    this.userId = userId;
    this.credentialId = credentialId;
    this.expiration = expiration;
    this.active = active;
    // The list is kept as given, not copied, and must not be null, because the Encoder calls
    // stream() on it.
    this.audits = audits;
    this.zimbraTokenId = zimbraTokenId;
    this.lastUsed = lastUsed;
    this.ipAddress = ipAddress;
  }

  public String getId() {
    return id;
  }

  public String getUserId() {
    return userId;
  }

  public String getCredentialId() {
    return credentialId;
  }

  public long getExpiration() {
    return expiration;
  }

  public boolean isActive() {
    return active;
  }

  public List<Audit> getAudits() {
    return audits;
  }

  public Optional<Integer> getZimbraTokenId() {
    return zimbraTokenId;
  }

  public Optional<Timestamp> getLastUsed() {
    return lastUsed;
  }

  public Optional<String> getIpAddress() {
    return ipAddress;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<Token> {

    private final Audit.Encoder auditEncoder;

    @Inject
    public Encoder(Audit.Encoder auditEncoder) {
      this.auditEncoder = auditEncoder;
    }

    @Override
    public Container encode(Token token) {
      Container container = new ContainerImpl();
      container.putString(FIELD_TOKEN_ID, token.getId());
      container.putString(FIELD_TOKEN_USER_ID, token.getUserId());
      // The credential id is null for a token issued without a credential; the key is then left
      // out rather than written as null.
      if (token.getCredentialId() != null) {
        container.putString(FIELD_TOKEN_CREDENTIAL_ID, token.getCredentialId());
      }
      container.putLong(FIELD_TOKEN_EXPIRATION_TIMESTAMP, token.getExpiration());
      container.putBoolean(FIELD_TOKEN_ACTIVE, token.isActive());
      // The Integer id is widened to long inside the lambda, so readers get it back through the
      // long field.
      token.getZimbraTokenId().ifPresent(it -> container.putLong(FIELD_TOKEN_ZIMBRA_TOKEN_ID, it));
      // Last use is written as epoch milliseconds from Timestamp.getTime; for example, a Timestamp
      // 1.5 s past the epoch becomes 1500.
      token.getLastUsed().ifPresent(it -> container.putLong(FIELD_TOKEN_LAST_USED, it.getTime()));
      // Each audit goes through the injected Audit.Encoder in list order, and the resulting
      // containers are wrapped as one list container under the audits key.
      container.putListContainer(FIELD_TOKEN_AUDITS, new ContainerListContainer(
          token.getAudits().stream().map(auditEncoder::encode).collect(Collectors.toList())));
      return container;
    }
  }
}
