/*
 * Checks a local JSON file against SamlPropertiesValidator for the "validate" command without
 * storing anything. The file is resolved with FilePathResolver and read by JsonReader into a
 * Container. The validator's error list then decides the reply: an empty list means valid,
 * otherwise every error is listed.
 */
package com.jalretia.modules.auth.handlers.saml;

import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.SamlPropertiesValidator;
import com.jalretia.modules.auth.handlers.FilePathResolver;
import com.jalretia.modules.auth.handlers.JsonReader;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;

import java.util.List;

import javax.inject.Inject;

public class ValidateSamlHandler extends KeyedZEPAPIHandler
{

  private final SamlPropertiesValidator samlPropertiesValidator;
  private final FilePathResolver mFilePathResolver;
  private final JsonReader mJsonReader;

  @Inject
  public ValidateSamlHandler(
    SamlPropertiesValidator samlPropertiesValidator,
    FilePathResolver filePathResolver,
    JsonReader jsonReader
  )
  {
    super("validate");
    this.samlPropertiesValidator = samlPropertiesValidator;
    mFilePathResolver = filePathResolver;
    mJsonReader = jsonReader;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws KeyNotFoundError
  {
    // The file parameter is read without a default, unlike in the import handler.
    final String importFile = context.getParameter("file");

    // There are two Try layers here: the outer one fails when the path cannot be resolved, and the
    // inner one fails when the JSON cannot be read. Both end in the same read-error text, so the
    // reply does not show which step failed.
    return mFilePathResolver.resolveExistingFile(context, importFile)
                            .map((file) -> mJsonReader.read(file.toFile().getAbsolutePath())
                                                      .map((container) -> {

                                                        final List<String> errs =
                                                          samlPropertiesValidator.getValidationErrors(container);

                                                        if (errs.isEmpty()) {
                                                          return new ZEPAPIResponse().setMessage(importFile +" is valid")
                                                                                     .setOk(true);
                                                        }

                                                        // Errors are joined with newlines, so errors a and b
                                                        // become "a\nb" below the header line added by
                                                        // createErrorResponse.
                                                        final String propsErrText = String.join("\n", errs);

                                                        return createErrorResponse(propsErrText);

                                                      }).getOrElse(() -> createErrorResponse("Error reading json file " +
                                                                       importFile)))
                            .getOrElse(__ -> createErrorResponse("Error reading json file " + importFile));
  }

  /**
   * Every failure reply, including the read failures above, is prefixed with the "errors have been
   * found" header.
   */
  private ZEPAPIResponse createErrorResponse(String propsErrText)
  {
    final String errorMessage = "The following errors have been found:\n"+propsErrText;
    return new ZEPAPIResponse().setMessage(errorMessage).setOk(false);
  }
}
