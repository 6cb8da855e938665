/*
 * Holds an issued token's fields as an immutable value and converts it to and from a Container
 * under the key names declared below. Changes go through withActive and withExtraInfo, which build
 * a new instance and leave the original untouched. Encoder writes each field under its key and
 * skips the two optional host-token fields when they are empty. Decoder reads every field back
 * inside Try.of, with defaults for the keys that may be absent.
 */
package com.jalretia.modules.auth.entities.tokens;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.Credential;

import java.util.Optional;

/**
 * What an issued token says: its id, the user (an account id, or a guest name for anonymous
 * tokens), the server that issued it, the host token it carries if any, its expiration in epoch
 * milliseconds, the service it is for and the client details kept as extra information.
 */
public class TokenInformation {

  /**
   * Key names shared by Encoder and Decoder; renaming one changes the stored format, and
   * containers written under the old name stop decoding.
   */
  public static final String TOKEN_ID = "tokenId";
  public static final String USER = "user";
  public static final String SERVER_ID = "serverId";
  public static final String ZIMBRA_TOKEN_ID = "zimbraTokenId";
  public static final String EXPIRATION_TIMESTAMP = "expirationTimestamp";
  public static final String ZIMBRA_TOKEN = "zimbraToken";
  public static final String SERVICE = "service";
  public static final String EXTRA_INFORMATION = "extraInformation";
  public static final String ACTIVE = "active";
  public static final String ANONYMOUS = "anonymous";

  private final String            tokenId;
  private final String            user;
  private final String            serverId;
  private final Optional<Integer> zimbraTokenId;
  private final long              expirationTimestamp;
  private final Optional<String>  zimbraToken;
  private final Credential.Service service;
  private final Container         extraInformation;
  private final boolean           active;
  private final boolean           anonymous;

  /**
   * Builds a non-anonymous token; it is the full constructor with anonymous set to false.
   */
  public TokenInformation(String tokenId, String user, String serverId,
      Optional<Integer> zimbraTokenId, long expirationTimestamp, Optional<String> zimbraToken,
      Credential.Service service, Container extraInformation, boolean active) {
    this(tokenId, user, serverId, zimbraTokenId, expirationTimestamp, zimbraToken, service,
        extraInformation, active, false);
  }

  /**
   * Stores each argument as given, with no checks. The Encoder calls ifPresent on both Optionals,
   * so an absent value must be Optional.empty() rather than null.
   */
  public TokenInformation(String tokenId, String user, String serverId,
      Optional<Integer> zimbraTokenId, long expirationTimestamp, Optional<String> zimbraToken,
      Credential.Service service, Container extraInformation, boolean active, boolean anonymous) {
    this.tokenId = tokenId;
    this.user = user;
    this.serverId = serverId;
    this.zimbraTokenId = zimbraTokenId;
    this.expirationTimestamp = expirationTimestamp;
    this.zimbraToken = zimbraToken;
    this.service = service;
    this.extraInformation = extraInformation;
    this.active = active;
    this.anonymous = anonymous;
  }

  public String tokenId() {
    return tokenId;
  }

  public String user() {
    return user;
  }

  public String serverId() {
    return serverId;
  }

  public Optional<Integer> zimbraTokenId() {
    return zimbraTokenId;
  }

  public long expirationTimestamp() {
    return expirationTimestamp;
  }

  public Optional<String> getZimbraToken() {
    return zimbraToken;
  }

  public Credential.Service service() {
    return service;
  }

  public Container extraInformation() {
    return extraInformation;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isAnonymous() {
    return anonymous;
  }

  /**
   * Returns a copy that differs only in the active flag and keeps anonymous as well, which the
   * nine-argument constructor would reset to false.
   */
  public TokenInformation withActive(boolean active) {
    return new TokenInformation(tokenId, user, serverId, zimbraTokenId, expirationTimestamp,
        zimbraToken, service, extraInformation, active, anonymous);
  }

  /**
   * Returns a copy with the given extra information; every other field, including active and
   * anonymous, is carried over.
   */
  public TokenInformation withExtraInfo(Container extraInformation) {
    return new TokenInformation(tokenId, user, serverId, zimbraTokenId, expirationTimestamp,
        zimbraToken, service, extraInformation, active, anonymous);
  }

  public static class Encoder implements com.jalretia.lib.Encoder<TokenInformation> {

    @Override
    public Container encode(TokenInformation token) {
      Container container = new ContainerImpl();
      container.putString(TOKEN_ID, token.tokenId());
      container.putString(USER, token.user());
      container.putString(SERVER_ID, token.serverId());
      // An absent host-token id writes no key at all, and the Decoder tests has() on that key to
      // restore Optional.empty().
      token.zimbraTokenId().ifPresent(it -> container.putLong(ZIMBRA_TOKEN_ID, it));
      container.putLong(EXPIRATION_TIMESTAMP, token.expirationTimestamp());
      token.getZimbraToken().ifPresent(it -> container.putString(ZIMBRA_TOKEN, it));
      // The service is stored by enum name and read back with Credential.Service.fromString.
      container.putString(SERVICE, token.service().name());
      container.putContainer(EXTRA_INFORMATION, token.extraInformation());
      container.putBoolean(ACTIVE, token.isActive());
      container.putBoolean(ANONYMOUS, token.isAnonymous());
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<TokenInformation> {

    @Override
    public Try<TokenInformation> decode(Container container) {
      // The anonymous flag defaults to false when its key is absent, so containers written without
      // it decode as non-anonymous tokens. The host token is read with a null default and wrapped
      // by Optional.ofNullable.
      return Try.of(() -> new TokenInformation(
          container.getString(TOKEN_ID),
          container.getString(USER),
          container.getString(SERVER_ID),
          container.has(ZIMBRA_TOKEN_ID)
              ? Optional.of(container.getInt(ZIMBRA_TOKEN_ID))
              : Optional.empty(),
          container.getLong(EXPIRATION_TIMESTAMP),
          Optional.ofNullable(container.optString(ZIMBRA_TOKEN, null)),
          Credential.Service.fromString(container.getString(SERVICE)),
          container.getContainer(EXTRA_INFORMATION),
          container.getBoolean(ACTIVE),
          container.optBoolean(ANONYMOUS, false)
      ));
    }
  }
}
