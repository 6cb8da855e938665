/*
 * A List that can also render itself as JSON.
 */
package com.tordara.jalretia.lib.container.contracts;

import java.util.List;

public interface IContainerList<T> extends List<T> {
  public String toJsonString();
}
