/*
 * Builder error for an endpoint and a driver given together; the message calls driver.name(), so a
 * null driver cannot be reported.
 */
package com.jalretia.sproxyd.exception.builder;

import com.jalretia.sproxyd.Driver;
import com.jalretia.sproxyd.exception.http.SproxydException;

public class CannotSpecifyBothEndpointAndDriver extends SproxydException {

  private static final String ERROR = "Cannot specify both endpoint %s and driver %s";

  public CannotSpecifyBothEndpointAndDriver(final String endpoint, final Driver driver) {
    super(String.format(ERROR, endpoint, driver.name()));
  }
}
