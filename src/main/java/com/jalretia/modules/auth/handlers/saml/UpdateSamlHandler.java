/*
 * Sets one SAML property of a domain to a given value for the "update" command. The key is checked
 * against SamlProperty, then the domain's properties are loaded, changed with set, and written
 * back through SamlPropertiesRepository.
 */
package com.jalretia.modules.auth.handlers.saml;

import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.services.saml.SamlProperty;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class UpdateSamlHandler extends KeyedZEPAPIHandler
{

  private final SamlPropertiesRepository mSamlPropertiesRepository;

  @Inject
  public UpdateSamlHandler(
    SamlPropertiesRepository samlPropertiesRepository
  ) {
    super("update");
    mSamlPropertiesRepository = samlPropertiesRepository;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws KeyNotFoundError
  {
    final String domainName = context.getParameter("domain");
    final String key = context.getParameter("key");
    final String value = context.getParameter("value");

    // An unknown key is rejected before any load, and the reply lists every valid key, one per
    // line.
    final Optional<SamlProperty> optKey = SamlProperty.byKey(key);
    if (!optKey.isPresent()) {

      String allKeys = Arrays
        .stream(SamlProperty.values())
        .map(p -> p.getKey())
        .collect(Collectors.joining("\n"));

      return new ZEPAPIResponse()
        .setMessage("Saml key '" + key + "' is not a valid saml key, available keys:\n" + allKeys)
        .setOk(false);
    }

    // A failure in load, set or store always ends in the same message. The error itself is not
    // inspected, unlike in the delete handler.
    return mSamlPropertiesRepository.byDomain(domainName)
      .map((props) -> props.set(optKey.get(), value))
      .flatMap((json) -> mSamlPropertiesRepository.store(domainName, json))
      .map(__ -> new ZEPAPIResponse()
        .setMessage("Updated successfully '"+key+"' to '" + value + "'").setOk()
      ).getOrElse(() -> new ZEPAPIResponse()
        .setMessage("Error storing " + key + " with value " + value).setOk(false)
      );
  }
}
