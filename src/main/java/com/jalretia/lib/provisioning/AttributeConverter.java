/*
 * Parses user text into attribute values. A single value goes straight to the per-type parser,
 * while collection text is split into elements, each parsed the same way and gathered into a set.
 * Parse failures are reported as InvalidValueForAttributeError naming the attribute and the
 * original text.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns the text a user gives for an attribute into a value of the attribute's type. A collection
 * is given as a JSON array or as elements separated by ';'.
 */
public class AttributeConverter
{
  public static Object valueFromString(Attribute attribute, String value) throws InvalidValueForAttributeError
  {
    if (!attribute.isCollection())
    {
      return valueFromStringForSingleElement(attribute, value);
    }
    // A HashSet drops duplicates and keeps no order, so "a;b;a" gives two elements.
    Set<Object> values = new HashSet<>();
    String trimmed = value.trim();
    // Only a leading "[" after trimming selects JSON; a malformed array is reported as "Invalid
    // list" with the parser's message.
    if (trimmed.startsWith("["))
    {
      try
      {
        for (Object element : new JSONArray(trimmed))
        {
          // JSON objects are passed on as their JSON text so a Container type can be built from
          // them; other elements go through String.valueOf.
          values.add(valueFromStringForSingleElement(attribute, element instanceof JSONObject ? element.toString() : String.valueOf(element)));
        }
      }
      catch (Exception e)
      {
        throw new InvalidValueForAttributeError(attribute.name(), value, "Invalid list: " + e.getMessage());
      }
      return values;
    }
    // Blank pieces are skipped, so " 1; ;2; " gives {1, 2} for a Long attribute, and an empty or
    // all-blank string gives an empty set.
    for (String element : trimmed.split(";"))
    {
      if (!element.trim().isEmpty())
      {
        values.add(valueFromStringForSingleElement(attribute, element.trim()));
      }
    }
    return values;
  }

  /**
   * Booleans accept only "true" and "false", in any letter case.
   */
  public static Object valueFromStringForSingleElement(Attribute attribute, String value) throws InvalidValueForAttributeError
  {
    Class<?> type = attribute.getType();
    // Numeric and boolean text is trimmed before parsing, but String values are returned exactly
    // as given; a type no branch matches falls through to "Unsupported type".
    try
    {
      if (type == String.class)
      {
        return value;
      }
      if (type == Long.class)
      {
        return Long.valueOf(value.trim());
      }
      if (type == Integer.class)
      {
        return Integer.valueOf(value.trim());
      }
      if (type == Double.class)
      {
        return Double.valueOf(value.trim());
      }
      if (type == Boolean.class)
      {
        // Boolean.valueOf alone would turn any other text, such as "yes", into false, so anything
        // but true or false is rejected here.
        if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false"))
        {
          throw new IllegalArgumentException("not a boolean");
        }
        return Boolean.valueOf(value.trim());
      }
      if (type == DomainCOSMaxAccounts.class)
      {
        return new DomainCOSMaxAccounts(ZEUtils.buildContainer(value));
      }
      if (Container.class.isAssignableFrom(type))
      {
        return ZEUtils.buildContainer(value);
      }
    }
    catch (Exception e)
    {
      throw new InvalidValueForAttributeError(attribute.name(), value, "Invalid value for type " + type.getSimpleName());
    }
    throw new InvalidValueForAttributeError(attribute.name(), value, "Unsupported type " + type.getSimpleName());
  }
}
