/*
 * Carries the user data taken from a valid SAML response and converts it to and from a Container
 * through the nested Encoder and Decoder. Both use the same key constants, so a container written
 * by one reads back with the other. The NameID parts and the session index are Optionals: the
 * encoder writes them only when present, and the decoder restores a missing key as empty. The
 * relay state and the attributes container are always written.
 */
package com.jalretia.modules.auth.services.saml;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What a valid SAML response says about the user: the NameID with its format and qualifiers, the
 * session index, the attributes, and the relay state the browser goes back to.
 */
public class SamlParams {

  /**
   * Container keys shared by Encoder and Decoder; renaming one stops containers written under the
   * old key from decoding the same way.
   */
  public static final String RELAY_STATE = "relayState";
  public static final String NAME_ID = "nameId";
  public static final String NAME_ID_FORMAT = "nameIdFormat";
  public static final String NAME_ID_NAME_QUALIFIER = "nameIdNameQualifier";
  public static final String NAME_ID_SP_NAME_QUALIFIER = "nameIdSPNameQualifier";
  public static final String SESSION_INDEX = "sessionIndex";
  public static final String ATTRIBUTES = "attributes";

  private final String relayState;
  private final Optional<String> nameId;
  private final Optional<String> nameIdFormat;
  private final Optional<String> nameIdNameQualifier;
  private final Optional<String> nameIdSPNameQualifier;
  private final Optional<String> sessionIndex;
  private final Map<String, List<String>> attributes;

  public SamlParams(String relayState, Optional<String> nameId, Optional<String> nameIdFormat,
      Optional<String> nameIdNameQualifier, Optional<String> nameIdSPNameQualifier,
      Optional<String> sessionIndex, Map<String, List<String>> attributes) {
    this.relayState = relayState;
    this.nameId = nameId;
    this.nameIdFormat = nameIdFormat;
    this.nameIdNameQualifier = nameIdNameQualifier;
    this.nameIdSPNameQualifier = nameIdSPNameQualifier;
    this.sessionIndex = sessionIndex;
    // Shallow copy: later changes to the caller's map do not reach this instance, but the value
    // lists themselves are shared.
    this.attributes = new HashMap<>(attributes);
  }

  public String getRelayState() {
    return relayState;
  }

  public Optional<String> getNameId() {
    return nameId;
  }

  public Optional<String> getNameIdFormat() {
    return nameIdFormat;
  }

  public Optional<String> getNameIdNameQualifier() {
    return nameIdNameQualifier;
  }

  public Optional<String> getNameIdSPNameQualifier() {
    return nameIdSPNameQualifier;
  }

  public Optional<String> getSessionIndex() {
    return sessionIndex;
  }

  /**
   * The attributes by name; changes are kept.
   */
  public Map<String, List<String>> getAttributes() {
    return attributes;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<SamlParams> {

    @Override
    public Container encode(SamlParams params) {
      final Container container = new ContainerImpl();
      // The relay state is written unconditionally, unlike the optional fields below.
      container.putString(RELAY_STATE, params.getRelayState());
      params.getNameId().ifPresent(it -> container.putString(NAME_ID, it));
      params.getNameIdFormat().ifPresent(it -> container.putString(NAME_ID_FORMAT, it));
      params.getNameIdNameQualifier().ifPresent(it -> container.putString(NAME_ID_NAME_QUALIFIER, it));
      params.getNameIdSPNameQualifier().ifPresent(it -> container.putString(NAME_ID_SP_NAME_QUALIFIER, it));
      params.getSessionIndex().ifPresent(it -> container.putString(SESSION_INDEX, it));
      final Container attributes = new ContainerImpl();
      // Each attribute name becomes a string-list entry of a nested container, which is written
      // even when there are no attributes.
      params.getAttributes().forEach(attributes::putListString);
      container.putContainer(ATTRIBUTES, attributes);
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<SamlParams> {

    @Override
    public Try<SamlParams> decode(Container container) {
      // Any exception thrown while reading the container becomes a failed Try instead of escaping
      // decode.
      return Try.of(() -> {
        final Map<String, List<String>> attributes = new HashMap<>();
        final Container stored = container.getContainer(ATTRIBUTES);
        for (String key : stored.keySet()) {
          // Each stored string list is copied into a new collection under its attribute name.
          attributes.put(key, ZEUtils.toCollection(stored.getListString(key).iterator()));
        }
        // optString with a null default turns a missing key into Optional.empty, matching the
        // ifPresent writes of the encoder.
        return new SamlParams(
            container.getString(RELAY_STATE),
            Optional.ofNullable(container.optString(NAME_ID, null)),
            Optional.ofNullable(container.optString(NAME_ID_FORMAT, null)),
            Optional.ofNullable(container.optString(NAME_ID_NAME_QUALIFIER, null)),
            Optional.ofNullable(container.optString(NAME_ID_SP_NAME_QUALIFIER, null)),
            Optional.ofNullable(container.optString(SESSION_INDEX, null)),
            attributes);
      });
    }
  }
}
