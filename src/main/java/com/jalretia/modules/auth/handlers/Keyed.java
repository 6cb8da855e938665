/*
 * Contract for objects exposing a string key, used to register handlers by that key.
 */
package com.jalretia.modules.auth.handlers;

public interface Keyed {
  String getKey();
}
