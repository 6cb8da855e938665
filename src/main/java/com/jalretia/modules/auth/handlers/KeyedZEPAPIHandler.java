/*
 * Base handler that fixes its dispatch key at construction; getKey is final, so subclasses cannot
 * change it.
 */
package com.jalretia.modules.auth.handlers;

import com.jalretia.lib.papi.ZEPAPIHandler;

public abstract class KeyedZEPAPIHandler extends ZEPAPIHandler implements Keyed {
  private final String key;

  public KeyedZEPAPIHandler(String key) {
    this.key = key;
  }
  @Override
  public final String getKey() {
    return key;
  }
}
