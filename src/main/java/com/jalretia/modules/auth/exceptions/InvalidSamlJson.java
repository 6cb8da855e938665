/*
 * Checked exception for a SAML JSON container that failed validation; it keeps the container and
 * its property errors for callers and builds a message listing each error.
 */
package com.jalretia.modules.auth.exceptions;

import com.jalretia.lib.Container;
import com.jalretia.modules.auth.handlers.saml.SamlPropertyError;

import java.util.List;
import java.util.stream.Collectors;

public class InvalidSamlJson extends Exception {

  private final Container mJson;
  private final List<SamlPropertyError> mErrors;

  public InvalidSamlJson(Container json, List<SamlPropertyError> errs) {
    super(getErrorMessage(json, errs));
    mJson = json;
    mErrors = errs;
  }

  /**
   * Joins the errors' toString values with newlines under a fixed heading, so errors A and B give
   * the heading, then A and B on separate lines; an empty list leaves the heading and a trailing
   * newline.
   */
  private static String getErrorMessage(Container json, List<SamlPropertyError> errs) {
    final String errorsText = errs
        .stream()
        .map(err -> err.toString())
        .collect(Collectors.joining("\n"));
    return "Error storing json\n" + errorsText;
  }

  public Container getJson() {
    return mJson;
  }

  public List<SamlPropertyError> getErrors() {
    return mErrors;
  }
}
