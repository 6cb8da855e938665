/*
 * Imports a complete SAML configuration for a domain, either from a local JSON file or from remote
 * metadata at a URL. When file is non-blank, it is resolved and read as JSON. Otherwise the URL's
 * metadata is parsed and converted through SamlProperties, and the service-provider entity id and
 * assertion consumer URL are filled in from the domain's public URL. Either source yields a
 * Try<Container>, which is checked by SamlPropertiesValidator and stored through
 * SamlPropertiesRepository only when no validation errors are reported.
 */
package com.jalretia.modules.auth.handlers.saml;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.SamlPropertiesValidator;
import com.jalretia.modules.auth.handlers.FilePathResolver;
import com.jalretia.modules.auth.handlers.JsonReader;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.services.handlers.DomainUrl;
import com.jalretia.modules.auth.services.saml.SamlMetadataParser;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.auth.services.saml.SamlProperty;
import com.jalretia.modules.auth.services.saml.SamlPropertyAdapter;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class ImportSamlHandler extends KeyedZEPAPIHandler
{

  private final SamlPropertiesRepository mSamlPropertiesRepository;
  private final SamlPropertiesValidator samlPropertiesValidator;
  private final FilePathResolver mFilePathResolver;
  private final JsonReader mJsonReader;
  private final Provisioning provisioning;
  private final SamlPropertyAdapter samlPropertyAdapter;
  private final SamlMetadataParser samlMetadataParser;
  private final DomainUrl domainUrl;

  @Inject
  public ImportSamlHandler(
    SamlPropertiesRepository samlPropertiesRepository,
    SamlPropertiesValidator samlPropertiesValidator,
    FilePathResolver filePathResolver,
    JsonReader jsonReader,
    Provisioning provisioning,
    SamlPropertyAdapter samlPropertyAdapter,
    SamlMetadataParser samlMetadataParser
  )
  {
    super("import");
    mSamlPropertiesRepository = samlPropertiesRepository;
    this.samlPropertiesValidator = samlPropertiesValidator;
    mFilePathResolver = filePathResolver;
    mJsonReader = jsonReader;
    this.provisioning = provisioning;
    this.samlPropertyAdapter = samlPropertyAdapter;
    this.samlMetadataParser = samlMetadataParser;
    domainUrl = new DomainUrl();
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws KeyNotFoundError
  {
    final String domainName = context.getParameter("domain");
    final String importFile = context.getParameter("file", null);
    final String url = context.getParameter("url", null);
    // Selects parseUnsecureRemoteXML instead of parseRemoteXML for the URL path, and defaults to
    // false.
    final Boolean allowUnsecure = context.getBoolean("allowUnsecure", false);

    final Try<Container> samlJsonContent;

    // The file takes precedence: url is read only when file is blank.
    if (StringUtils.isNotBlank(importFile)) {
      samlJsonContent =
        mFilePathResolver.resolveExistingFile(context, importFile).flatMap((file) -> {
          return mJsonReader.read(file.toFile().getAbsolutePath());
        });
    } else {
      samlJsonContent = Try.of(() -> {
        Map<String, Object> remoteXML = allowUnsecure ? samlMetadataParser.parseUnsecureRemoteXML(url) : samlMetadataParser.parseRemoteXML(url);

        // Empty metadata is turned into a FileNotFoundException so that the mapError below reports
        // it as an invalid URL, not as an empty configuration.
        if (remoteXML.isEmpty()) {
          throw new FileNotFoundException(url);
        }

        final Container container = ZEUtils.buildContainer(remoteXML);
        Container samlJsonConfiguration = SamlProperties.fromContainer(container, samlPropertyAdapter).toContainer();
        // The domain is asserted only after parsing, and a failure here fails the whole import.
        // The domain's public URL is the base of both service-provider endpoints. For example,
        // base B and domain d give entity id B/zx/auth/samlMetadata?domain=d and consumer URL
        // B/zx/auth/saml.
        final Domain assertDomain = provisioning.assertDomainByName(domainName);
        String publicDomainUrl = domainUrl.get(assertDomain);
        samlJsonConfiguration.putString(SamlProperty.spEntityId.getKey(), publicDomainUrl + String.format("/zx/auth/samlMetadata?domain=%s", assertDomain.getName()));
        samlJsonConfiguration.putString(SamlProperty.spAssertionConsumerServiceUrl.getKey(), publicDomainUrl + "/zx/auth/saml");
        return samlJsonConfiguration;
      }).mapError(err ->
        // Empty or unreadable metadata is reported as an invalid URL, other failures pass through
        Try.first(
          Try.<FileNotFoundException>cast(err, FileNotFoundException.class)
             .map(it -> new RuntimeException("Invalid or unsecure URL: " + it.getMessage())),
          Try.<Exception>cast(err, Exception.class)
             .map(it -> it)
        ).getOrThrow());
    }

    // Validation errors are thrown so that they reach the same getOrElse as read and parse
    // failures. Each error then appears on its own line after "Error computing configuration: ".
    return samlJsonContent
      .map(jsonContent -> {
        List<String> errors = samlPropertiesValidator.getValidationErrors(jsonContent);
        if (!errors.isEmpty()) {
          throw new RuntimeException(String.join("\n", errors));
        }

        // A store failure is answered inside the map, so it gets its own message instead of an
        // exception text.
        return mSamlPropertiesRepository.store(domainName, SamlProperties.fromContainer(jsonContent))
                                        .map(__ -> new ZEPAPIResponse().setMessage("Import completed successfully").setOk())
                                        .getOrElse((__) -> errorResponse("Error storing saml configuration for domain "+domainName));
      })
      .getOrElse((err) -> {
        return errorResponse("Error computing configuration: " + err.getMessage());
      });
  }

  private ZEPAPIResponse errorResponse(String msg)
  {
    return new ZEPAPIResponse().setMessage(msg).setOk(false);
  }
}
