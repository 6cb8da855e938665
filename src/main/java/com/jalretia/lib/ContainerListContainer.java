/*
 * List of nested Containers labelled "Container"; unlike the other typed lists it also has a
 * no-argument constructor.
 */
package com.jalretia.lib;

public class ContainerListContainer extends ContainerListImpl<Container>
{
  public ContainerListContainer()
  {
    super();
  }
  
  public ContainerListContainer(Iterable<Container> value)
  {
    super(value);
  }
  
  @Override
  public String getType()
  {
    return "Container";
  }
}
