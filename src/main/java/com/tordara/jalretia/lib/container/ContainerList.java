package com.tordara.jalretia.lib.container;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.tordara.fasterxml.jackson.datatype.container.ContainerModule;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.lib.json.KindObjectMapper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of container values (strings, longs, booleans, containers, lists) that prints itself as
 * a JSON array, in the same way Container prints itself.
 */
public class ContainerList<T> extends ArrayList<T> implements IContainerList<T> {

  private static final long serialVersionUID = 7123984512098347651L;
  private static final ObjectWriter sJsonWriter = new KindObjectMapper()
      .registerModule(new ContainerModule())
      .writer();

  public ContainerList() {
    super();
  }

  public ContainerList(Collection<? extends T> values) {
    super(values);
  }

  @Override
  public String toJsonString() {
    // Returns null if serialization fails, as Container.toJsonString does.
    try {
      return sJsonWriter.writeValueAsString(this);
    } catch (Exception ex) {
      return null;
    }
  }
}
