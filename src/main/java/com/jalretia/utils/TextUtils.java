package com.jalretia.utils;

import com.jalretia.lib.Error.InvalidSizeFormatError;
import com.jalretia.lib.Error.ZxError;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for notices, logs and CLI output.
 */
public class TextUtils
{
  private static final String[] sSizeUnits = {"B", "KB", "MB", "GB", "TB", "PB"};
  private static final Pattern sPlaceholder = Pattern.compile("\\$\\{([^{}]*)\\}");
  private static final Pattern sSize = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*([kmgtp]?)b?\\s*$", Pattern.CASE_INSENSITIVE);

  /**
   * 1536 gives "1.50 KB"; below 1024 the bytes are shown as they are, e.g. "512 B".
   */
  public static String bytesAsDisplayString(long bytes)
  {
    if (Math.abs(bytes) < 1024)
    {
      return bytes + " B";
    }
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < sSizeUnits.length - 1)
    {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.2f %s", value, sSizeUnits[unit]);
  }

  /**
   * "512", "10k", "10KB", "1.5 GB" and the like, in powers of 1024.
   */
  public static long stringSizeToBytes(String size) throws ZxError
  {
    if (size == null)
    {
      throw new InvalidSizeFormatError(null);
    }
    Matcher matcher = sSize.matcher(size);
    if (!matcher.matches())
    {
      throw new InvalidSizeFormatError(size);
    }
    int power = "bkmgtp".indexOf(matcher.group(2).isEmpty() ? 'b' : Character.toLowerCase(matcher.group(2).charAt(0)));
    double value = Double.parseDouble(matcher.group(1));
    for (int i = 0; i < power; i++)
    {
      value *= 1024;
    }
    return (long) value;
  }

  /**
   * Replaces each ${default,key} with the value of key from values, else from moreValues, else
   * with default; ${key} has an empty default.
   */
  public static String formatText(String template, Map<String, ?> values, Map<String, ?> moreValues)
  {
    Matcher matcher = sPlaceholder.matcher(template);
    StringBuffer text = new StringBuffer();
    while (matcher.find())
    {
      String placeholder = matcher.group(1);
      int comma = placeholder.indexOf(',');
      String defaultValue = comma < 0 ? "" : placeholder.substring(0, comma);
      String key = comma < 0 ? placeholder : placeholder.substring(comma + 1);
      Object value = null;
      if (values != null)
      {
        value = values.get(key);
      }
      if (value == null && moreValues != null)
      {
        value = moreValues.get(key);
      }
      matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? defaultValue : objectToString(value)));
    }
    matcher.appendTail(text);
    return text.toString();
  }

  /**
   * The parts that are neither null nor empty, joined by separator.
   */
  public static String joinWith(String separator, String... parts)
  {
    List<String> present = new ArrayList<>();
    for (String part : parts)
    {
      if (part != null && !part.isEmpty())
      {
        present.add(part);
      }
    }
    return String.join(separator, present);
  }

  public static String dumpMap(Map<?, ?> map)
  {
    return dumpMap(map, " ", 1);
  }

  /**
   * One "key = value" line per entry, indented by indent repeated level times; a map value is
   * dumped below its key one level deeper.
   */
  public static String dumpMap(Map<?, ?> map, String indent, int level)
  {
    StringBuilder text = new StringBuilder();
    String prefix = repeat(indent, level);
    for (Map.Entry<?, ?> entry : map.entrySet())
    {
      if (entry.getValue() instanceof Map)
      {
        text.append(prefix).append(entry.getKey()).append(" =\n");
        text.append(dumpMap((Map<?, ?>) entry.getValue(), indent, level + 1));
      }
      else
      {
        text.append(prefix).append(entry.getKey()).append(" = ").append(objectToString(entry.getValue())).append("\n");
      }
    }
    return text.toString();
  }

  /**
   * On one line: collections and arrays as "[a, b]", maps as "{k=v}", null as "null".
   */
  public static String objectToString(Object object)
  {
    if (object == null)
    {
      return "null";
    }
    if (object instanceof Map)
    {
      List<String> entries = new ArrayList<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
      {
        entries.add(entry.getKey() + "=" + objectToString(entry.getValue()));
      }
      return "{" + String.join(", ", entries) + "}";
    }
    if (object instanceof Collection || object.getClass().isArray())
    {
      List<String> elements = new ArrayList<>();
      for (Object element : elements(object))
      {
        elements.add(objectToString(element));
      }
      return "[" + String.join(", ", elements) + "]";
    }
    return object.toString();
  }

  /**
   * As objectToString(object), cut to maxLength characters with "..." when longer.
   */
  public static String objectToString(Object object, int maxLength)
  {
    String text = objectToString(object);
    if (text.length() > maxLength)
    {
      return text.substring(0, maxLength) + "...";
    }
    return text;
  }

  /**
   * On several lines, for reading: each map entry gives its key padded to keyWidth and its value;
   * a nested map or list goes below its key, indentStep spaces further in. List elements go one a
   * line, with an empty line between nested maps.
   */
  public static String objectToString(Object object, int keyWidth, int indentStep)
  {
    StringBuilder text = new StringBuilder();
    appendObject(text, object, keyWidth, indentStep, 0);
    return text.toString();
  }

  private static void appendObject(StringBuilder text, Object object, int keyWidth, int indentStep, int indent)
  {
    String prefix = repeat(" ", indent);
    if (object instanceof Map)
    {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
      {
        Object value = entry.getValue();
        if (isNested(value))
        {
          text.append(prefix).append(entry.getKey()).append("\n");
          appendObject(text, value, keyWidth, indentStep, indent + indentStep);
        }
        else
        {
          text.append(prefix).append(String.format("%-" + Math.max(keyWidth, 1) + "s ", entry.getKey()))
              .append(objectToString(value)).append("\n");
        }
      }
    }
    else if (object instanceof Collection || (object != null && object.getClass().isArray()))
    {
      boolean first = true;
      for (Object element : elements(object))
      {
        if (isNested(element))
        {
          if (!first)
          {
            text.append("\n");
          }
          appendObject(text, element, keyWidth, indentStep, indent);
        }
        else
        {
          text.append(prefix).append(objectToString(element)).append("\n");
        }
        first = false;
      }
    }
    else
    {
      text.append(prefix).append(objectToString(object)).append("\n");
    }
  }

  private static boolean isNested(Object value)
  {
    if (value instanceof Map)
    {
      return !((Map<?, ?>) value).isEmpty();
    }
    if (value instanceof Collection)
    {
      return !((Collection<?>) value).isEmpty();
    }
    return false;
  }

  private static List<Object> elements(Object object)
  {
    List<Object> elements = new ArrayList<>();
    if (object instanceof Collection)
    {
      elements.addAll((Collection<?>) object);
    }
    else
    {
      for (int i = 0; i < Array.getLength(object); i++)
      {
        elements.add(Array.get(object, i));
      }
    }
    return elements;
  }

  private static String repeat(String text, int times)
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < times; i++)
    {
      builder.append(text);
    }
    return builder.toString();
  }
}
