/*
 * Converts an UpdateCredential command to and from a key-value container. The server id, user id
 * (under accountId), credential id, service list and action name are always written. The enabled
 * flag and label are written only when present, and the decoder maps their absence back to
 * Optional.empty(). Services travel as a ContainerList of their string forms and are parsed back
 * with Credential.Service::fromString.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.UpdateCredential;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class UpdateCredentialCodec {

  public static final String HA_ACTION_NAME = "AuthUpdateCredential";
  private static final String ID = "ID";
  private static final String ENABLED = "ENABLED";
  private static final String LABEL = "LABEL";
  private static final String SERVICES = "SERVICES";

  public static class Decoder implements JsonDecoder<UpdateCredential> {

    @Override
    public Try<UpdateCredential> decode(IContainer container) {
      // The service names are parsed one by one and collected into a Set, so a name listed twice
      // decodes to a single service; every cast runs inside the Try.of supplier.
      return Try.of(
          () -> new UpdateCredential(
              (String) container.get("SERVER_ID"),
              (String) container.get("accountId"),
              (String) container.get(ID),
              Optional.ofNullable(container.getOrDefault(ENABLED, null)),
              Optional.ofNullable(container.getOrDefault(LABEL, null)),
              ((List<String>) container.get(SERVICES)).stream()
                  .map(Credential.Service::fromString)
                  .collect(Collectors.toSet())
          )
      );
    }
  }

  public static class Encoder implements JsonEncoder<UpdateCredential> {

    @Override
    public IContainer encode(UpdateCredential v) {
      IContainer container = new Container();
      container.put("SERVER_ID", from(v.getServerId()));
      container.put("accountId", from(v.getUserId()));
      container.put(ID, from(v.getId()));
      v.getEnabled().ifPresent(i -> container.put(ENABLED, from(i)));
      v.getLabel().ifPresent(i -> container.put(LABEL, from(i)));
      // Each service becomes its toString() form, and that string is what the decoder later passes
      // to Credential.Service::fromString.
      container.put(SERVICES, from(
          new ContainerList(v.getServices().stream()
              .map(s -> s.toString())
              .collect(Collectors.toList()))
      ));
      container.put("action", from(HA_ACTION_NAME));
      return container;
    }
  }
}
