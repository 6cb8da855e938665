package com.jalretia.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Splits "a; b;c" into its parts, trimmed, empty ones left out, in their order, each once.
 */
public class SemicolonStringDivisor
{
  public Set<String> getParts(String text)
  {
    Set<String> parts = new LinkedHashSet<>();
    if (text == null)
    {
      return parts;
    }
    for (String part : text.split(";"))
    {
      String trimmed = part.trim();
      if (!trimmed.isEmpty())
      {
        parts.add(trimmed);
      }
    }
    return parts;
  }
}
