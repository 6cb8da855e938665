package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Try;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * A stored credential: hashed password, id, label, enabled flag, allowed services and timestamps.
 * Fields are final; changes produce a new instance.
 */
public class Credential {

  public static final String HASH = "hash";
  public static final String ENABLED = "enabled";
  public static final String SERVICES = "services";
  public static final String CREATED = "created";
  public static final String PASSWORD_GENERATED = "generated";
  public static final String SERVICE = "service";

  private static final Password.Algorithm DEFAULT_ALGORITHM = Password.Algorithm.SHA256;
  private static final String ID = "id";
  private static final String LABEL = "label";
  private static final String ALGORITHM = "algorithm";
  private static final String MODIFIED = "modified";
  private static final Password.Generated DEFAULT_PASSWORD_GENERATED = Password.Generated.NON_GENERATED_PASSWORD;

  private final String                 label;
  private final Password               password;
  private final Id                     id;
  private final boolean                enabled;
  private final Collection<Service>    services;
  private final Password.Generated     passwordGenerated;
  private final long                   created;
  private final Optional<Long>         modified;

  /**
   * Create an enabled {@link Credential} without a label; the credential id is used as label.
   *
   * @param password the password of the credential
   */
  public Credential(Password password) {
    this(password, Optional.empty(), DEFAULT_PASSWORD_GENERATED);
  }

  /**
   * Create an enabled {@link Credential} with a label.
   *
   * @param password the password of the credential
   * @param label the label to associate to the credential
   */
  public Credential(Password password, String label) {
    this(password, Optional.of(label), DEFAULT_PASSWORD_GENERATED);
  }

  /**
   * Create an enabled {@link Credential} with an optional label.
   *
   * @param password the password of the credential
   * @param label the label to associate to the credential, the credential id is used when empty
   * @param passwordGenerated value that says if password was generated or provided by user
   */
  public Credential(Password password, Optional<String> label,
      Password.Generated passwordGenerated) {
    this(password, label, true, passwordGenerated);
  }

  /**
   * Create a {@link Credential} with an optional label.
   *
   * @param password the password of the credential
   * @param label the label to associate to the credential, the credential id is used when empty
   * @param enabled representing if this credential is enabled or disabled
   */
  public Credential(Password password, Optional<String> label, boolean enabled) {
    this(password, label, enabled, DEFAULT_PASSWORD_GENERATED);
  }

  /**
   * Create a {@link Credential} with an optional label and a new random id.
   *
   * @param password the password of the credential
   * @param label the label to associate to the credential, the credential id is used when empty
   * @param enabled representing if this credential is enabled or disabled
   * @param passwordGenerated value that says if password was generated or provided by user
   */
  public Credential(Password password, Optional<String> label, boolean enabled,
      Password.Generated passwordGenerated) {
    this(password, label, new Id(), enabled, passwordGenerated);
  }

  /**
   * New credentials start with no services and no modified time, and are stamped with the current
   * time in milliseconds.
   */
  private Credential(Password password, Optional<String> label, Id id, boolean enabled,
      Password.Generated passwordGenerated) {
    this(password, label, id, enabled, Collections.emptyList(), passwordGenerated,
        System.currentTimeMillis(), Optional.empty());
  }

  public Credential(Password password, Optional<String> label, Id id, boolean enabled,
      Collection<Service> services,
      Password.Generated passwordGenerated, long created, Optional<Long> modified) {
    this.password = password;
    this.id = id;
    // When no label is given, the id string doubles as the label, so every credential has a label.
    this.label = label.orElse(this.id.toString());
    this.enabled = enabled;
    this.services = services;
    this.created = created;
    this.modified = modified;
    this.passwordGenerated = passwordGenerated;
  }

  /**
   * Services are written by enum name, for example "EAS" or "Imap", which Service.fromString reads
   * back.
   */
  private static void formatServicesForJson(Container json, Iterable<Service> services) {
    json.putListString(SERVICES,
        StreamSupport.stream(services.spliterator(), false)
            .map(Credential.Service::toString)
            .collect(Collectors.toList()));
  }

  /**
   * An absent field gives Optional.empty() instead of calling getLong on a missing key.
   */
  private static Optional<Long> getOptionalLong(Container container, String fieldName) {
    return container.has(fieldName) ? Optional.of(container.getLong(fieldName))
        : Optional.empty();
  }

  /**
   * @param unencodedPassword the unencoded password string
   * @return a {@link Credential} with a default
   * {@link Password.Algorithm}, without a label
   */
  public static Credential fromPlainTextPassword(String unencodedPassword) {
    return fromPlainTextPassword(unencodedPassword, Optional.empty(), DEFAULT_ALGORITHM,
        DEFAULT_PASSWORD_GENERATED);
  }

  /**
   * @param unencodedPassword the unencoded password string
   * @return a {@link Credential} with a default {@link Password.Algorithm}
   */
  public static Credential fromPlainTextPassword(String unencodedPassword, String label) {
    return fromPlainTextPassword(unencodedPassword, Optional.of(label),
        DEFAULT_PASSWORD_GENERATED);
  }

  /**
   * @param unencodedPassword the unencoded password string
   * @param passwordGenerated {@link Password.Generated} value that says if the password was
   *     generated or not
   * @return a {@link Credential} with a default {@link Password.Algorithm}
   */
  public static Credential fromPlainTextPassword(String unencodedPassword, Optional<String> label,
      Password.Generated passwordGenerated) {
    return fromPlainTextPassword(unencodedPassword, label, DEFAULT_ALGORITHM, passwordGenerated);
  }

  /**
   * @param unencodedPassword the unencoded password string
   * @param algorithm the {@link Password.Algorithm} used for the hashing
   * @return a {@link Credential}, without a label
   */
  public static Credential fromPlainTextPassword(String unencodedPassword,
      Password.Algorithm algorithm) {
    return fromPlainTextPassword(unencodedPassword, Optional.empty(), algorithm,
        DEFAULT_PASSWORD_GENERATED);
  }

  /**
   * @param unencodedPassword the unencoded password string
   * @param label the label to associate to the credential, the credential id is used when empty
   * @param algorithm the {@link Password.Algorithm} used for the hashing
   * @return a {@link Credential}
   */
  public static Credential fromPlainTextPassword(String unencodedPassword,
      Optional<String> label, Password.Algorithm algorithm, Password.Generated passwordGenerated) {
    return new Credential(Password.fromPlainPassword(unencodedPassword, algorithm), label,
        true, passwordGenerated);
  }

  public Password getPassword() {
    return this.password;
  }

  public String getHash() {
    return this.password.get();
  }

  public String getLabel() {
    return this.label;
  }

  public String getId() {
    return this.id.toString();
  }

  public Iterable<Service> getServices() {
    return this.services;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Password.Algorithm getAlgorithm() {
    return this.password.getAlgorithm();
  }

  public long getCreated() {
    return created;
  }

  public Optional<Long> getModified() {
    return modified;
  }

  public Password.Generated getPasswordGenerated() {
    return passwordGenerated;
  }

  /**
   * The creation time is part of equality, so two credentials built from the same password in
   * different milliseconds are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Credential that = (Credential) o;
    return enabled == that.enabled &&
        created == that.created &&
        Objects.equals(label, that.label) &&
        Objects.equals(password, that.password) &&
        Objects.equals(id, that.id) &&
        Objects.equals(services, that.services) &&
        passwordGenerated == that.passwordGenerated &&
        Objects.equals(modified, that.modified);
  }

  @Override
  public int hashCode() {
    return Objects.hash(label, password, id, enabled, services, passwordGenerated, created,
        modified);
  }

  /**
   * Keeps id, label, timestamps and flags, and replaces the whole service list; calling it with no
   * arguments leaves an empty list.
   */
  public Credential withServices(Service... services) {
    return new Credential(password, Optional.of(this.label), this.id, this.enabled,
        Arrays.asList(services), this.passwordGenerated, this.created, this.modified);
  }

  public enum Service {
    EAS("authEASPolicies"),
    WebUI("authWebUIPolicies"),
    WebAdminUI("authWebAdminUIPolicies"),
    MobileApp("authMobileAppPolicies"),
    ZmWebUI("authZmWebUIPolicies"),
    Dav("authDavPolicies"),
    Cli("authCliPolicies"),
    Smtp("authSmtpPolicies"),
    Imap("authImapPolicies"),
    Pop3("authPop3Policies");

    private final String attributeName;

    Service(String attributeName) {
      this.attributeName = attributeName;
    }

    /**
     * Tries the exact constant name first, then a case-insensitive match, so "imap" gives Imap. An
     * unknown name, or null, ends in EnumConstantNotPresentException.
     */
    public static Service fromString(String service) {
      try {
        return Service.valueOf(service);
      } catch (Exception e) {
        return Arrays.stream(Service.values())
            .filter(v -> v.name().equalsIgnoreCase(service))
            .findFirst()
            .orElseThrow(() -> new EnumConstantNotPresentException(Service.class, service));
      }
    }

    /**
     * Returns the first attribute named like the service's policy attribute, for example
     * "authImapPolicies" for Imap. Throws IllegalArgumentException when none matches.
     */
    public static Attribute<Container> getAttribute(AttributeList attributeList,
        Service service) {
      return attributeList.getList().stream()
          .filter(attributeEntry -> attributeEntry.name().equals(service.getAttributeName()))
          .findFirst()
          .orElseThrow(IllegalArgumentException::new);
    }

    public String getAttributeName() {
      return attributeName;
    }
  }

  /**
   * Short credential id of at most five characters.
   */
  public static class Id {

    private final String mId;

    public Id() {
      // Generated ids are five random alphanumeric characters, the maximum the other constructor
      // accepts.
      this(RandomStringUtils.randomAlphanumeric(5));
    }

    public Id(String id) {
      // Ids longer than five characters are rejected with UnsupportedOperationException.
      if (id.length() > 5) {
        throw new UnsupportedOperationException(id + " credential id is too long");
      }
      this.mId = id;
    }

    @Override
    public String toString() {
      return this.mId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Id id = (Id) o;
      return Objects.equals(mId, id.mId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mId);
    }
  }

  public static class Encoder implements com.jalretia.lib.Encoder<Credential> {

    @Override
    public Container encode(Credential object) {
      ContainerImpl container = new ContainerImpl();
      container.putString(LABEL, object.getLabel());
      container.putString(HASH, object.getHash());
      container.putString(ID, object.getId());
      container.putBoolean(ENABLED, object.isEnabled());
      container.putString(ALGORITHM, object.getAlgorithm().toString());
      formatServicesForJson(container, object.getServices());
      container.putLong(CREATED, object.getCreated());
      // Modified is omitted when absent; the decoder maps the missing key back to
      // Optional.empty().
      object.getModified().ifPresent(m -> container.putLong(MODIFIED, m));
      // The generation flag is stored as a small integer and read back through
      // Password.Generated.fromInt.
      container.putLong(PASSWORD_GENERATED, object.getPasswordGenerated().asSmallInt());
      return container;
    }

    /**
     * SOAP compatibility only, the service should return a list like this `[{"service":
     * "Dav"},{"service": "EAS"}]`
     *
     * @param credential the credential to encode
     * @return the SOAP compatible container
     */
    public Container asSoapResponseCompatibility(Credential credential) {
      // Encodes normally, then replaces the string list under "services" with one container per
      // service, giving [{"service":"Dav"},{"service":"EAS"}].
      Container credentialEncoded = this.encode(credential);
      Iterable<String> listString = credentialEncoded.getListString(SERVICES);
      ContainerListContainer clc = new ContainerListContainer();
      listString.forEach(it -> {
        Container service = new ContainerImpl();
        service.putString(SERVICE, it);
        clc.add(service);
      });
      credentialEncoded.putListContainer(SERVICES, clc);
      return credentialEncoded;
    }

    /**
     * CLI compatibility only, the services are not a JSON list, but a list separated
     * by comma.
     * Given credential with services: EAS, WebUI, Imap
     * returned JSON should be: ...,"services": "EAS, WebUI, Imap",...
     *
     * @param credential the credential to encode
     * @return the CLI compatible container
     */
    public Container asCLIResponseCompatibility(Credential credential) {
      Container credentialEncoded = this.encode(credential);
      // Overwrites the "services" list with a single string, for example "EAS, WebUI, Imap".
      String services = StreamSupport.stream(credentialEncoded.getListString(SERVICES).spliterator(), false)
          .collect(Collectors.joining(", "));
      credentialEncoded.putString(SERVICES, services);
      return credentialEncoded;
    }

  }

  public static class Decoder implements com.jalretia.lib.Decoder<Credential> {

    /**
     * A missing hash gives Password.empty(). A missing algorithm falls back to
     * Password.DEFAULT_ALGORITHM.
     */
    private Password createPassword(Container container) {
      return container.has(HASH) ?
          Password.encoded(container.getString(HASH),
              Password.Algorithm.valueOf(container
                  .optString(ALGORITHM, Password.DEFAULT_ALGORITHM.toString())))
          : Password.empty();
    }

    @Override
    public Try<Credential> decode(Container container) {
      // Services are parsed before the Try is built, so an unknown service name escapes decode as
      // an EnumConstantNotPresentException, not as a failed Try.
      final List<Service> serviceList = new ArrayList<>();
      container.optListString(SERVICES, Collections.emptyList())
          .forEach(s -> serviceList.add(Service.fromString(s)));
      // "generated" and "created" are read without defaults. A missing label falls back to the id,
      // a missing id gets a fresh random one, and a missing "enabled" means true.
      return Password.Generated
          .fromInt(container.getInt(PASSWORD_GENERATED))
          .map(passwordGenerated -> new Credential(
              createPassword(container),
              Optional.ofNullable(container.optString(LABEL, null)),
              new Id(container.optString(ID, new Id().toString())),
              container.optBoolean(ENABLED, true),
              serviceList,
              passwordGenerated,
              container.getLong(CREATED),
              getOptionalLong(container, MODIFIED)
          ));
    }
  }
}
