/*
 * Wraps another formatter and, for text output of a successful reply, swaps "response" for a
 * rebuilt copy whose values may be transformed by three protected hooks before delegating. The
 * copy is built by recursing into nested objects and into arrays whose first element is an object.
 * The hooks return false or the value unchanged by default, so without a subclass the tree is
 * copied but not altered.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class FormatterAdapter implements ZxFormatter {

  /**
   * The wrapped formatter is called through its two-argument overload, so it picks its own indent
   * whatever indent this adapter received.
   */
  private final ZxFormatter formatter;

  public FormatterAdapter(final ZxFormatter formatter) {
    this.formatter = formatter;
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    try {
      if (!jsonOutput) {
        final boolean ok = obj.optBoolean("ok", false);
        if (ok) {
          final JSONObject response = obj.getJSONObject("response");
          // The original response is replaced only if the whole rebuild finishes; an exception
          // leaves it as it was.
          obj.put("response", formatInternal(response));
        }
      }
    } catch (final Exception ignored) {
    }

    return formatter.format(obj, jsonOutput);
  }

  private JSONObject formatInternal(final JSONObject response) {
    // Entries are collected in a HashMap, so the rebuilt object's key order comes from that map
    // and not from the source.
    final Map<String, Object> formattedResponse = new HashMap<>();

    response
        .getPrivateMap()
        .forEach(
            (key, value) -> {
              Object newValue = value;
              if (value instanceof JSONObject) {
                newValue = formatInternal((JSONObject) value);
              } else if (value instanceof JSONArray) {
                final JSONArray array = (JSONArray) value;
                if (!array.isEmpty()) {
                  // The element type is judged from the first element alone.
                  // formatArrayOfJsonObjects casts every element, so a later non-object element
                  // throws, and format's catch keeps the unreplaced response.
                  if (array.get(0) instanceof JSONObject) {
                    newValue = formatArrayOfJsonObjects(array);
                  } else if (arrayShouldBeFormatted(key, array)) {
                    newValue = formatArray(array);
                  }
                }
              } else {
                if (shouldBeFormatted(key, value)) {
                  newValue = format(value);
                }
              }
              formattedResponse.put(key, newValue);
            });

    return new JSONObject(formattedResponse);
  }

  private JSONArray formatArray(final JSONArray array) {
    return new JSONArray(array.stream().map(this::format).collect(Collectors.toList()));
  }

  private JSONArray formatArrayOfJsonObjects(final JSONArray array) {
    return new JSONArray(
        array.stream().map(obj -> (JSONObject) obj).map(this::formatInternal).collect(Collectors.toList()));
  }

  /**
   * Subclasses return true for scalar entries that should be passed through format(Object).
   */
  protected boolean shouldBeFormatted(final String key, final Object value) {
    return false;
  }

  /**
   * Subclasses return true for non-empty arrays of scalars whose elements should each go through
   * format(Object).
   */
  protected boolean arrayShouldBeFormatted(final String key, final JSONArray value) {
    return false;
  }

  protected Object format(final Object object) {
    return object;
  }
}
