/*
 * Holds the body type requested in an Oof Get element; OofGetParser builds it from null when the
 * body-type tag is missing.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.OofBodyType;

public class OofGet {
  private final Optional<OofBodyType> mBodyType;

  public OofGet(Optional<OofBodyType> bodyType) {
    mBodyType = bodyType;
  }

  public Optional<OofBodyType> getBodyType() {
    return mBodyType;
  }
}
