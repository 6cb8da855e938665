package com.jalretia.lib;

/**
 * A container list that holds no elements, used where no element type can be inferred.
 */
public class EmptyContainerList extends ContainerListImpl<Void>
{
  public EmptyContainerList()
  {
    super();
  }

  /**
   * No elements, so no element type.
   */
  @Override
  public String getType()
  {
    return "Void";
  }
}
