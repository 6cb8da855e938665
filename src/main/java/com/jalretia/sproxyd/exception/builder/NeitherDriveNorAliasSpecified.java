/*
 * Builder error raised with a fixed message when neither a driver nor an alias has been supplied.
 */
package com.jalretia.sproxyd.exception.builder;

import com.jalretia.sproxyd.exception.http.SproxydException;

public class NeitherDriveNorAliasSpecified extends SproxydException {

  private static final String ERROR = "Neither driver nor alias specified";

  public NeitherDriveNorAliasSpecified() {
    super(ERROR);
  }
}
