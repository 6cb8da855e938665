/*
 * Typed list of Long values whose getType label is the string "Long".
 */
package com.jalretia.lib;

public class ContainerListLong extends ContainerListImpl<Long>
{
  public ContainerListLong(Iterable<Long> value)
  {
    super(value);
  }
  
  @Override
  public String getType()
  {
    return "Long";
  }
}
