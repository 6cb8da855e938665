package com.jalretia.modules.mobile.v2.as.parsers;

/**
 * The EqualTo of a Search query: a property (as its element name) and the value it must have.
 */
public class SearchEqualTo
{
  private final String mProperty;
  private final String mValue;

  public SearchEqualTo(String property, String value)
  {
    mProperty = property;
    mValue = value;
  }

  public String getProperty()
  {
    return mProperty;
  }

  public String getValue()
  {
    return mValue;
  }
}
