package com.jalretia.lib;

/**
 * The kind of value a property holds; validate tells whether a text is a valid value of it.
 */
public interface PropertyType
{
  boolean validate(String value);
}
