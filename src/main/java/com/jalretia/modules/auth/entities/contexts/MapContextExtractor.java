package com.jalretia.modules.auth.entities.contexts;

import com.jalretia.modules.auth.entities.Credential;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the context of a login the host hands to the custom authentication, from the host's
 * context map. A missing map gives a context with no client details.
 */
public class MapContextExtractor {

  private final Map<String, Object> context;

  public MapContextExtractor(Map<String, Object> context) {
    this.context = context == null ? Collections.emptyMap() : context;
  }

  private Optional<String> get(String key) {
    return Optional.ofNullable(context.get(key)).map(Object::toString);
  }

  public Context extract() {
    return new Context(
        get(Context.ZIMBRA_CONTEXT_SERVICE).orElse(Credential.Service.WebUI.name()),
        get(Context.ZIMBRA_CONTEXT_PROTOCOL)
            .map(it -> Context.TransportProtocol.valueOf(it.toUpperCase()))
            .orElse(Context.TransportProtocol.SOAP),
        get(Context.ZIMBRA_CONTEXT_ORIGINAL_IP),
        get(Context.ZIMBRA_CONTEXT_DEVICE_ID),
        get(Context.ZIMBRA_CONTEXT_USER_AGENT),
        Optional.empty(),
        "",
        ""
    );
  }
}
