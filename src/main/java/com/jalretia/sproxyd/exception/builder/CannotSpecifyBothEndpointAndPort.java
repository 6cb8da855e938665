/*
 * Builder error for an endpoint and a port given together; the int port is printed in decimal by
 * %s.
 */
package com.jalretia.sproxyd.exception.builder;

import com.jalretia.sproxyd.exception.http.SproxydException;

public class CannotSpecifyBothEndpointAndPort extends SproxydException {

  private static final String ERROR = "Cannot specify both endpoint %s and port %s";

  public CannotSpecifyBothEndpointAndPort(final String endpoint, final int port) {
    super(String.format(ERROR, endpoint, port));
  }
}
