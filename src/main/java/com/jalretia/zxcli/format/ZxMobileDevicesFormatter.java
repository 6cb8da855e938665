/*
 * In text mode for successful replies, replaces "lastSeen", "firstSeen" and an optional
 * "lastCommandReceived" with dates in UTC. This is done for every entry of a "devices" array, or
 * for the response itself when there is no such array. Lists use a weekday-and-"at" pattern, while
 * a single device uses a numeric pattern with a zone. Exceptions are swallowed and obj is rendered
 * by ZxResponseFormatter either way.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ZxMobileDevicesFormatter implements ZxFormatter {
  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    try {
      if (obj.optBoolean("ok", false)) {
        final JSONObject response = obj.getJSONObject("response");

        if (response.has("devices")) {
          final JSONArray array = response.getJSONArray("devices");

          // One formatter instance is built before the loop and shared by every device.
          final DateTimeFormatter df = DateTimeFormatter.ofPattern("EEE dd MMM yyyy 'at' HH:mm:ss");
          for (int i = 0; i < array.length(); i++) {
            // This calls the private three-argument overload that rewrites one device, not the
            // public format.
            format(array.getJSONObject(i), df, jsonOutput);
          }
        } else {
          format(response, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z"), jsonOutput);
        }
      }
    } catch (final Exception ignored) {
    }

    return new ZxResponseFormatter().format(obj, jsonOutput);
  }

  private void format(
      final JSONObject jsonObject, final DateTimeFormatter df, final boolean jsonOutput)
      throws JSONException {
    if (!jsonOutput) {
      // "lastSeen" and "firstSeen" are required: a missing one throws, which the caller's catch
      // turns into skipping the remaining devices.
      final ZonedDateTime lastSeen =
          ZEUtils.toZonedDateTimeUTC(jsonObject.getLong("lastSeen"), ZEUtils.UTC_ZONE_ID);
      jsonObject.put("lastSeen", df.format(lastSeen));

      final ZonedDateTime firstSeen =
          ZEUtils.toZonedDateTimeUTC(jsonObject.getLong("firstSeen"), ZEUtils.UTC_ZONE_ID);
      jsonObject.put("firstSeen", df.format(firstSeen));

      // Only this field is optional; its absence leaves the device otherwise converted.
      if (jsonObject.has("lastCommandReceived")) {
        final ZonedDateTime lastCommandReceived =
            ZEUtils.toZonedDateTimeUTC(jsonObject.getLong("lastCommandReceived"), ZEUtils.UTC_ZONE_ID);
        jsonObject.put("lastCommandReceived", df.format(lastCommandReceived));
      }
    }
  }
}
