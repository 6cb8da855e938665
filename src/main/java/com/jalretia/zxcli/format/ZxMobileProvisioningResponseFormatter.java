/*
 * Renders a provisioning reply as a two-column PROPERTY/VALUE table in text mode, returning the
 * raw JSON string in JSON mode. Failed replies list their "error" and "exception" strings instead.
 * The two-argument overload indents the table by 4 spaces.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class ZxMobileProvisioningResponseFormatter implements ZxFormatter {

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 4);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    if (jsonOutput) {
      return obj.toString();
    }

    if (!obj.optBoolean("ok", false)) {
      String out = "\n";
      // optString with a null default lets absent fields be skipped rather than printed as empty.
      final String error = obj.optString("error", null);
      if (error != null) {
        out += "error: " + error + "\n";
      }
      final String exception = obj.optString("exception", null);
      if (exception != null) {
        out += "exception:\n" + exception + "\n";
      }
      return out;
    }

    try {
      int i;
      String indentString = "";
      for (i = 0; i < indent; i++) {
        indentString += " ";
      }

      final JSONObject resp = obj.getJSONObject("response");
      String ret = "";

      int longest = 0;
      String key;
      String value;
      for (final Object o : resp.getNames()) {
        key = (String) o;
        longest = Math.max(key.length(), longest);
      }

      ret += indentString + "PROPERTY";
      // The value column starts 3 spaces after the longest key. For example, with a longest key of
      // 9 characters, "PROPERTY" gets 4 trailing spaces and a key "id" gets 10, so both values
      // start 12 columns after the indent.
      int spaces = longest - "PROPERTY".length() + 3;
      for (i = 0; i < spaces; i++) {
        ret += " ";
      }
      ret += "VALUE" + "\n\n";

      for (final Object o : resp.getNames()) {
        key = (String) o;
        value = resp.getString(key);
        ret += indentString + key;
        spaces = longest - key.length() + 3;
        for (i = 0; i < spaces; i++) {
          ret += " ";
        }
        ret += value + "\n";
      }
      return ret;
    } catch (final JSONException e) {
      // Any JSON error, including a missing "response", produces an empty string instead of a
      // partial table.
      return "";
    }
  }
}
