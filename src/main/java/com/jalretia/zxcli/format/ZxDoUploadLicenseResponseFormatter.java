/*
 * Produces text for a license upload reply whatever the output mode: a fixed sentence on success.
 * Otherwise it gives the message built by ErrorCodes from an "error" object, or failing that the
 * "message" text followed by any warnings.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

/** Formatter for the command <b>do-upload-license</b>. */
public class ZxDoUploadLicenseResponseFormatter implements ZxFormatter {

  public ZxDoUploadLicenseResponseFormatter() {}

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    if (obj.optBoolean("ok", false)) {
      return "New license uploaded correctly";
    }

    final StringBuilder sb = new StringBuilder();

    if (obj.has("error")) {
      final ZxError zxerror;
      try {
        // An "error" entry that cannot be read as an object is rethrown as an unchecked exception
        // instead of being rendered.
        zxerror = ErrorCodes.buildError(obj.getJSONObject("error"));
      } catch (final JSONException e) {
        throw new RuntimeException(e);
      }
      return zxerror.getMessage();
    }

    sb.append(obj.getString("message")).append("\n\n");

    if (obj.containsKey("warnings")) {
      // A non-array "warnings" entry or an unreadable element stops the listing there; lines
      // already appended are kept.
      try {
        final JSONArray warnings = obj.getJSONArray("warnings");
        final int size = warnings.length();
        // The plural header is used for two or more warnings; an empty array gets the singular
        // header with no lines under it.
        if (size > 1) {
          sb.append("WARNINGS:\n");
        } else {
          sb.append("WARNING:\n");
        }

        for (int i = 0; i < size; i++) {
          sb.append("\t").append(warnings.getString(i)).append("\n");
        }
      } catch (final JSONException ignored) {
      }
    }

    return sb.toString();
  }
}
