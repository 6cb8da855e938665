/*
 * Copies the reply into new JSONObjects with the keys inserted in natural String order, recursing
 * into nested objects.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Prints the reply's keys in alphabetical order, at every depth.
 */
public class SortedJSONResponseFormatter extends ZxResponseFormatter {

  @Override
  protected JSONObject formatJSONKeyValuesOrder(final JSONObject response) {
    final List<String> keys = new ArrayList<>(response.keySet());
    Collections.sort(keys);
    final JSONObject sorted = new JSONObject();
    for (final String key : keys) {
      final Object value = response.get(key);
      // Only JSONObject values are reordered; objects inside arrays keep their key order.
      sorted.put(key, value instanceof JSONObject ? formatJSONKeyValuesOrder((JSONObject) value) : value);
    }
    return sorted;
  }
}
