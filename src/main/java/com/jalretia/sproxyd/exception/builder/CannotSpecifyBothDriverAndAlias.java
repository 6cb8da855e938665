/*
 * Builder error for a driver and an alias given together; the message uses driver.name(), so the
 * driver must not be null.
 */
package com.jalretia.sproxyd.exception.builder;

import com.jalretia.sproxyd.Driver;
import com.jalretia.sproxyd.exception.http.SproxydException;

public class CannotSpecifyBothDriverAndAlias extends SproxydException {

  private static final String ERROR = "Cannot specify both driver %s and alias %s";

  public CannotSpecifyBothDriverAndAlias(final Driver driver, final String alias) {
    super(String.format(
        ERROR,
        driver.name(),
        alias
    ));
  }
}
