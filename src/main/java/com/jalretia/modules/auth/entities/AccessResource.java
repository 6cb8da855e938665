/*
 * Describes a resource reached through a redirect URL and guarded by an optional password. It is
 * owned by an account, has an expiration time and carries free-form extra info as a JSON string.
 * The nested Encoder and Decoder convert it to and from a Container using the public key
 * constants, and hand the password to Password's own codec. An empty password is left out when
 * encoding and comes back as Password.empty() when decoding, so that case round-trips.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;

import javax.inject.Inject;

/**
 * Represent a generic resource that can be accessed following a redirectUrl,
 * with additional password.
 */
public class AccessResource {


  public static final String ID = "id";
  public static final String REDIRECT_URL = "redirectUrl";
  public static final String PASSWORD = "password";
  public static final String OWNER_ACCOUNT_ID = "ownerAccountId";
  /**
   * Stored as a long; its unit and clock are set by whoever builds the object.
   */
  public static final String EXPIRATION = "expiration";
  public static final String JSON_EXTRA_INFO = "jsonExtraInfo";

  private final String id;
  private final String redirectUrl;
  private final Password password;
  private final String ownerAccountId;
  private final long expiration;
  private final String jsonExtraInfo;

  public AccessResource(String id,
                        String redirectUrl,
                        Password password,
                        String ownerZimbraAccountId,
                        long expiration,
                        String jsonExtraInfo) {
    this.id = id;
    this.redirectUrl = redirectUrl;
    this.password = password;
    this.ownerAccountId = ownerZimbraAccountId;
    this.expiration = expiration;
    this.jsonExtraInfo = jsonExtraInfo;
  }

  public String getId() {
    return id;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public Password getPassword() {
    return password;
  }

  public String getOwnerAccountId() {
    return ownerAccountId;
  }

  public long getExpiration() {
    return expiration;
  }

  public String getJsonExtraInfo() {
    return jsonExtraInfo;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<AccessResource> {
    private final Password.Encoder passwordEncoder;

    @Inject
    public Encoder(Password.Encoder passwordEncoder) {
      this.passwordEncoder = passwordEncoder;
    }

    @Override
    public Container encode(AccessResource object) {
      Container container = new ContainerImpl();
      container.putString(ID, object.getId());
      container.putString(REDIRECT_URL, object.getRedirectUrl());
      // The password key is written only for a non-empty password, so the decoder uses the key's
      // presence to tell the two cases apart.
      object.getPassword().ifNotEmpty(psw -> container.putContainer(PASSWORD, passwordEncoder.encode(psw)));
      container.putString(OWNER_ACCOUNT_ID, object.getOwnerAccountId());
      container.putLong(EXPIRATION, object.getExpiration());
      container.putString(JSON_EXTRA_INFO, object.getJsonExtraInfo());
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<AccessResource> {
    private final Password.Decoder passwordDecoder;

    @Inject
    public Decoder(Password.Decoder passwordDecoder) {
      this.passwordDecoder = passwordDecoder;
    }

    @Override
    public Try<AccessResource> decode(Container object) {
      // Try.of turns any exception thrown while reading the container into a failed Try instead of
      // propagating it. This includes a password decode failure rethrown by getOrThrow.
      return Try.of(() -> new AccessResource(
        object.getString(ID),
        object.getString(REDIRECT_URL),
        object.has(PASSWORD) ?
          passwordDecoder.decode(object.getContainer(PASSWORD)).getOrThrow() :
          Password.empty(),
        object.getString(OWNER_ACCOUNT_ID),
        object.getLong(EXPIRATION),
        object.getString(JSON_EXTRA_INFO)
      ));
    }
  }
}
