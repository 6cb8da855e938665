/*
 * Builder error for an endpoint and an alias given together; both strings are formatted into the
 * message as given.
 */
package com.jalretia.sproxyd.exception.builder;

import com.jalretia.sproxyd.exception.http.SproxydException;

public class CannotSpecifyBothEndpointAndAlias extends SproxydException {

  private static final String ERROR = "Cannot specify both endpoint %s and alias %s";

  public CannotSpecifyBothEndpointAndAlias(final String endpoint, final String alias) {
    super(String.format(ERROR, endpoint, alias));
  }
}
