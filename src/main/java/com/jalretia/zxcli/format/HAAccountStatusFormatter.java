/*
 * Turns "authTimestamp" values from numbers into ISO offset date-time text with milliseconds, in
 * the system default zone, for text output only. The values are mutated in place, and the object
 * is then rendered with ZxResponseFormatter. The public getFormattedJsonObject accepts either a
 * full reply holding "response" or the response itself. With checkOk false it skips the success
 * test, so callers can convert parts of a reply and reuse the returned object.
 */
package com.jalretia.zxcli.format;

import com.google.common.collect.ImmutableSet;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.AuthUtils;

import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

public class HAAccountStatusFormatter implements ZxFormatter {

  private static final Set<String> DATE_FIELDS = ImmutableSet.of("authTimestamp");

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    final JSONObject responseObj = getFormattedJsonObject(obj, jsonOutput, true);
    return new ZxResponseFormatter().format(responseObj, jsonOutput);
  }

  public JSONObject getFormattedJsonObject(final JSONObject obj, final boolean jsonOutput, final boolean checkOk) {
    try {
      // With checkOk false the conversion runs even on replies lacking "ok" or with ok false.
      final boolean proceed = !checkOk || obj.optBoolean("ok", false);
      if (proceed) {
        JSONObject jsonObjectToProcess = obj;
        // obj is either the response itself or the whole object containing it
        if (obj.has("response")) {
          jsonObjectToProcess = obj.getJSONObject("response");
        }
        final Object values;
        if (jsonObjectToProcess.has("values")) {
          values = jsonObjectToProcess.get("values");
        } else {
          // Without "values", the response itself is searched for authTimestamp.
          values = jsonObjectToProcess;
        }

        // A "values" entry that is neither array nor object, such as a string, is left alone.
        if (values instanceof JSONArray) {
          final JSONArray array = (JSONArray) values;
          for (int i = 0; i < array.length(); i++) {
            formatInternal(array.getJSONObject(i), jsonOutput);
          }
        } else if (values instanceof JSONObject) {
          formatInternal((JSONObject) values, jsonOutput);
        }
      }
    } catch (final Exception ignored) {
    }
    // The same instance is returned whether or not anything was converted, including when an
    // exception stopped the pass partway.
    return obj;
  }

  private void formatInternal(final JSONObject jsonObject, final boolean jsonOutput)
      throws JSONException {
    if (!jsonOutput) {
      // The copy keeps retainAll from touching the object's keys and keeps put from changing the
      // set under iteration.
      final Set<String> intersection = new HashSet<>(jsonObject.keySet());
      intersection.retainAll(DATE_FIELDS);

      for (final String keysToFormat : intersection) {
        // An empty Optional leaves the numeric value unchanged.
        AuthUtils
            .formatTimestamp(jsonObject.getLong(keysToFormat), ZEUtils.ISO_OFFSET_DATE_TIME_WITH_MILLIS, ZoneId.systemDefault())
            .ifPresent(it -> jsonObject.put(keysToFormat, it));
      }
    }
  }
}
