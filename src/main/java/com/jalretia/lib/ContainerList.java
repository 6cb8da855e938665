/*
 * A List of T that can also render itself as JSON.
 */
package com.jalretia.lib;

import java.util.Iterator;
import java.util.List;

public interface ContainerList<T> extends List<T> {
  @Override
  Iterator<T> iterator();
  
  String toJsonString();
}
