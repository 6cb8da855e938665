/*
 * Removes one SAML property from a domain's stored configuration when the "delete" command is run.
 * The requested key is first checked against the known SamlProperty keys. The domain's properties
 * are then loaded through SamlPropertiesRepository, the key is deleted, and the result is written
 * back with store. A failure anywhere in that chain is turned into a readable message by
 * deleteErrorMessage.
 */
package com.jalretia.modules.auth.handlers.saml;

import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Try;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.exceptions.InvalidSamlJson;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.services.saml.SamlProperty;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.exceptions.NoSuchDomainException;

public class DeleteSamlHandler extends KeyedZEPAPIHandler
{

  private final SamlPropertiesRepository mSamlPropertiesRepository;

  @Inject
  public DeleteSamlHandler(
    SamlPropertiesRepository samlPropertiesRepository
  ) {
    super("delete");
    mSamlPropertiesRepository = samlPropertiesRepository;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws KeyNotFoundError
  {
    final String domainName = context.getParameter("domain");
    final String key = context.getParameter("key");

    // An unknown key stops here, before the repository is touched, and the reply lists every valid
    // key, one per line.
    final Optional<SamlProperty> optKey = SamlProperty.byKey(key);
    if (!optKey.isPresent()) {

      String allKeys = Arrays
        .stream(SamlProperty.values())
        .map(SamlProperty::getKey)
        .collect(Collectors.joining("\n"));

      return new ZEPAPIResponse()
        .setMessage("Saml key '" + key + "' is not a valid saml key, available keys:\n" + allKeys)
        .setOk(false);
    }

    // byDomain, delete and store run as one Try chain, so a failure at any step skips the later
    // steps and reaches getOrElse carrying its error.
    return mSamlPropertiesRepository.byDomain(domainName)
      .map((json) -> json.delete(optKey.get()))
      .flatMap((json) -> mSamlPropertiesRepository.store(domainName, json))
      .map(__ -> new ZEPAPIResponse()
        .setMessage("Successfully deleted key " + key).setOk()
      ).getOrElse((err) -> new ZEPAPIResponse()
        .setMessage(deleteErrorMessage(err, domainName, key))
        .setOk(false)
      );
  }

  /**
   * The message depends on the error's type. NoSuchDomainException is checked first, then
   * InvalidSamlJson, and any other error gets a generic text naming the key.
   */
  private String deleteErrorMessage(Throwable err, String domainName, String key)
  {
    return Try.cast(err, NoSuchDomainException.class)
      .map(__ -> "Error retrieving saml configuration for domain " + domainName)
      .orElse(() ->
        Try.cast(err, InvalidSamlJson.class)
        .map(__ -> "It's not possible to delete key '" + key + "', try to update it.")
      ).getOrElse(() -> "Error deleting key '" + key + "'.");
  }
}
