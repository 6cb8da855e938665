/*
 * Typed list of String values whose getType label is the string "String".
 */
package com.jalretia.lib;

public class ContainerListString extends ContainerListImpl<String>
{
    public ContainerListString(Iterable<String> value)
    {
        super(value);
    }

  @Override
  public String getType()
  {
    return "String";
  }
}
