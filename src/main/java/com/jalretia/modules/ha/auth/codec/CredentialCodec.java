/*
 * Maps a Credential to and from a flat container, the nested form the credential-carrying command
 * codecs embed. Encoder flattens the password hash, the algorithm name, the services joined into
 * one comma-separated string and the generated flag as a boolean. Decoder parses these back and
 * rebuilds the Credential, with defaults for id, enabled, services and modified when they are
 * absent.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CredentialCodec {

  public static class Encoder implements JsonEncoder<Credential> {
    @Override
    public IContainer encode(Credential credential) {
      IContainer container = new Container();
      container.put("id", IContainer.Value.from(credential.getId()));
      container.put("hash", IContainer.Value.from(credential.getHash()));
      container.put("algorithm", IContainer.Value.from(credential.getAlgorithm().toString()));
      container.put("label", IContainer.Value.from(credential.getLabel()));
      // Services are joined with ", " into one string, so two services A and B are stored as "A,
      // B". Decoder splits that string on "," and trims each part.
      String services = ZEUtils.toStream(credential.getServices())
          .map(service -> service.toString())
          .collect(Collectors.joining(", "));
      container.put("services", IContainer.Value.from(services));
      container.put("enabled", IContainer.Value.from(credential.isEnabled()));
      // The generated flag is narrowed to a boolean. Any nonzero asSmallInt value is stored as
      // true and decodes back as 1, so only 0 and 1 survive a round trip unchanged.
      container.put("generated", IContainer.Value.from(credential.getPasswordGenerated().asSmallInt() != 0));
      container.put("created", IContainer.Value.from(credential.getCreated()));
      // modified is written only when present, which matches Decoder's getOrDefault(..., null) and
      // Optional.ofNullable.
      credential.getModified().ifPresent(ts -> container.put("modified", IContainer.Value.from(ts)));

      return container;
    }
  }

  public static class Decoder implements JsonDecoder<Credential> {
    @Override
    public Try<Credential> decode(IContainer container) {
      // A missing services key defaults to "". Splitting "" yields one empty string, which the
      // length filter drops, so the result is an empty list. This parsing runs before the returned
      // Try is built, so any exception it throws leaves decode directly.
      List<Credential.Service> serviceList = Arrays.stream(container.<String>getOrDefault("services", "").split(","))
          .map(String::trim)
          .filter(s -> s.length() > 0)
          .map(Credential.Service::fromString)
          .collect(Collectors.toList());

      // The default Credential.Id is constructed on every call, even when "id" is present, because
      // Java evaluates the argument first. "enabled" defaults to true when missing.
      return Password.Generated.fromInt(container.<Boolean>get("generated") ? 1 : 0).map(passwordGenerated -> new Credential(
          Password.encoded(
              container.get("hash"),
              Password.Algorithm.valueOf(container.get("algorithm"))
          ),
          Optional.of(container.get("label")),
          new Credential.Id(container.getOrDefault("id", new Credential.Id().toString())),
          container.getOrDefault("enabled", true),
          serviceList,
          passwordGenerated,
          container.get("created"),
          Optional.ofNullable(container.getOrDefault("modified", null))
      ));
    }
  }
}
