/*
 * Declares toJSON, whose result is typed only as Object.
 */
package com.jalretia.utils;

public interface Jsonable {
  public Object toJSON();

}
