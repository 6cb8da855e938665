/*
 * Rewrites the date fields "created", "modified", "expiration_timestamp" and "timestamp" from
 * numbers into formatted text, in place on obj. The fields are read from the "values" entry of a
 * successful response, which is either one object or an array of objects, and only when text
 * output is requested. The same obj is then rendered by ZxResponseFormatter. Any exception during
 * the rewrite is swallowed, so rendering still happens, with whatever entries were converted
 * before the failure.
 */
package com.jalretia.zxcli.format;

import com.google.common.collect.ImmutableSet;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.AuthUtils;

import java.util.HashSet;
import java.util.Set;

public class AuthDateFormatter implements ZxFormatter {

  /**
   * Only these exact key names are converted; other keys pass through untouched.
   */
  private static final Set<String> AUTH_DATE_FIELDS =
      ImmutableSet.of("created", "modified", "expiration_timestamp", "timestamp");

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    // A missing "response", or an array element that is not an object, throws and ends the rewrite
    // early, but the base rendering below still runs.
    try {
      if (obj.optBoolean("ok", false)) {
        final JSONObject response = obj.getJSONObject("response");
        if (response.has("values")) {
          final Object values = response.get("values");

          if (values instanceof JSONArray) {
            final JSONArray array = (JSONArray) values;
            for (int i = 0; i < array.length(); i++) {
              formatInternal(array.getJSONObject(i), jsonOutput);
            }
          } else if (values instanceof JSONObject) {
            formatInternal((JSONObject) values, jsonOutput);
          }
        }
      }
    } catch (final Exception ignored) {
    }

    return new ZxResponseFormatter().format(obj, jsonOutput);
  }

  private void formatInternal(final JSONObject jsonObject, final boolean jsonOutput)
      throws JSONException {
    if (!jsonOutput) {
      // The key set is copied so that retainAll leaves the JSON object alone and the put inside
      // the loop does not change the set being iterated.
      final Set<String> intersection = new HashSet<>(jsonObject.keySet());
      intersection.retainAll(AUTH_DATE_FIELDS);

      for (final String keysToFormat : intersection) {
        // An empty Optional leaves the original number in place; a non-numeric value makes getLong
        // throw and aborts the remaining entries.
        AuthUtils
            .formatTimestamp(jsonObject.getLong(keysToFormat))
            .ifPresent(it -> jsonObject.put(keysToFormat, it));
      }
    }
  }
}
