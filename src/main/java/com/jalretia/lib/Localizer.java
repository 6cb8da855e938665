/*
 * Looks up display text by property key, returning the placeholder "[...]" when the key is absent.
 */
package com.jalretia.lib;

import java.util.Properties;

public class Localizer
{
  private final Properties mProperties;

  public Localizer(Properties properties)
  {
    mProperties = properties;
  }

  public String text(String property)
  {
    return mProperties.getProperty(property, "[...]");
  }
}
