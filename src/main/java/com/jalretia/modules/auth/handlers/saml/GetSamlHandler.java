/*
 * Answers the "get" command by reading a domain's SAML configuration and returning either all of
 * it or a single key as JSON. handle chooses between getAll and getPropertyByKey based on the key
 * parameter. Both load through SamlPropertiesRepository and hand a Container to writeOutput.
 * writeOutput either embeds the container in the response or, when export_to is given, writes it
 * to a file through the second writeOutput overload.
 */
package com.jalretia.modules.auth.handlers.saml;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Try;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.handlers.FilePathResolver;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.auth.services.saml.SamlProperty;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class GetSamlHandler extends KeyedZEPAPIHandler
{

  /**
   * This key value selects the whole configuration, and it is also used when no key parameter is
   * sent.
   */
  private static final String ALL = "all";
  private final SamlPropertiesRepository mSamlPropertiesRepository;
  private final FilePathResolver mFilePathResolver;

  @Inject
  public GetSamlHandler(
    SamlPropertiesRepository samlPropertiesRepository,
    FilePathResolver filePathResolver
  )
  {
    super("get");
    mSamlPropertiesRepository = samlPropertiesRepository;
    mFilePathResolver = filePathResolver;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws KeyNotFoundError
  {
    final String domainName = context.getParameter("domain");
    // A missing key parameter falls back to ALL, so a plain get returns every property, just like
    // an explicit key of "all".
    final String key = Optional.ofNullable(context.getParameter("key", null)).orElse(ALL);

    switch (key) {
      case ALL:
        return getAll(context, domainName);
      default:
        return getPropertyByKey(context, domainName, key);
    }
  }


  private ZEPAPIResponse getAll(ZEPAPIContext context, String domainName)
  {
    return mSamlPropertiesRepository.containerByDomain(domainName)
                             .map((json) -> writeOutput(context, json))
                             .getOrElse((__) -> errorResponse("Error retrieving saml configuration for domain "+domainName));
  }

  /**
   * Three failures are kept apart here: a domain that cannot be loaded, a key that is not a
   * SamlProperty, and a valid key with no value set. Only a valid key with a value produces
   * output, built by createJson.
   */
  private ZEPAPIResponse getPropertyByKey(ZEPAPIContext context, String domainName, String key)
  {
    return mSamlPropertiesRepository
      .byDomain(domainName)
      .map(samlProperties -> {

        Optional<SamlProperty> optKey = SamlProperty.byKey(key);

        // Any byDomain failure is reported as a missing domain, whatever its cause.
        return optKey.map((SamlProperty k) -> samlProperties
          .getProperty(k)
          .map((output) -> writeOutput(context, createJson(k, output)))
          .orElseGet(() -> errorResponse("No value set for key '" + key + "'"))
        ).orElseGet(() -> {

          String allKeys = Arrays
            .stream(SamlProperty.values())
            .map(SamlProperty::getKey)
            .collect(Collectors.joining("\n"));

          return errorResponse("Saml key '" + key + "' is not a valid saml key, available keys:\n" + allKeys);
        });

      }).getOrElse(__ -> errorResponse("Domain '" + domainName + "' does not exists"));
  }

  /**
   * Wraps a single value as a one-entry Container, so it can go through writeOutput in the same
   * way as the full configuration.
   */
  private static Container createJson(SamlProperty k, String output)
  {
    Container container = new ContainerImpl();
    container.putString(k.getKey(), output);
    return container;
  }

  private static ZEPAPIResponse errorResponse(String errorMessage)
  {
    return new ZEPAPIResponse().setMessage(errorMessage).setOk(false);
  }

  /**
   * Without export_to, the container is returned inline as a JSONObject. With export_to, the file
   * name is resolved by FilePathResolver, and a resolve failure gives an error that names the
   * requested file.
   */
  private ZEPAPIResponse writeOutput(ZEPAPIContext context, Container output)
  {
    return Optional.ofNullable(context.getParameter("export_to", null))
                   .map((fileName) -> mFilePathResolver.resolvePath(context, fileName)
                                                       .map((path) -> writeOutput(output.toJsonString(), path))
                                                       .getOrElse((__) -> errorResponse("Error resolving file "+
                                                                                        fileName)))
                   .orElseGet(() -> new ZEPAPIResponse().setResponse(new JSONObject(output)).setOk());
  }

  /**
   * Refuses to overwrite an existing file. PrintWriter swallows I/O errors, so checkError is what
   * reveals a failed write. Exceptions thrown inside, such as the FileNotFoundException from
   * opening the PrintStream, are caught by Try and reported as a write error.
   */
  private ZEPAPIResponse writeOutput(String jsonContent, Path path)
  {
    Try<ZEPAPIResponse> writeFile = Try.of(() -> {

      final File targetFile = path.toFile();

      if (targetFile.exists()) {
        return errorResponse("File "+ targetFile.getAbsolutePath() +" already exists");
      }

      try (final PrintWriter writer = new PrintWriter(new PrintStream(targetFile))) {
        writer.println(jsonContent);
        if (writer.checkError()) {
          return errorResponse("Error writing file " + targetFile.getAbsolutePath());
        }
        return new ZEPAPIResponse().setMessage("Saml configuration dumped to "+ path.toFile().getAbsolutePath()).setOk();
      }
    });


    return writeFile.getOrElse((__) -> errorResponse("Error writing file " + path.toFile().getAbsolutePath()));
  }

}
