/*
 * Container list with no elements, backed by Collections.emptyList.
 */
package com.tordara.jalretia.lib.container;

import java.util.Collections;

public class EmptyContainerList extends ContainerList<Void> {

  public EmptyContainerList() {
    super(Collections.emptyList());
  }

}
