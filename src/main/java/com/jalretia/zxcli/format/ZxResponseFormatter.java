package com.jalretia.zxcli.format;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.TextUtils;

import java.util.Iterator;

/**
 * base formatter, producing a human-readable form of a command response.
 */
public class ZxResponseFormatter implements ZxFormatter {

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  /**
   * @see ZxFormatter
   * @param indent specifies the left margin of each line.
   */
  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {

    // JSON mode ignores indent and prints obj unchanged.
    if (jsonOutput) {
      return obj.toString();
    }

    String indentString = "";
    int n;
    for (n = 0; n < indent; n++) {
      indentString += " ";
    }

    if (!obj.optBoolean("ok", false)) {
      // check if there's anyway a response object. If yes, format it and return
      if (obj.optJSONObject("response") != null) {
        obj.put("ok", true);
        return format(obj, jsonOutput, 0);
      }

      String out = "\n";
      final String error = obj.optString("error", null);

      // When "error" is an object, its ZxError message is printed. When it can't be read as an
      // object, the raw text is printed instead.
      if (error != null) {
        try {
          final JSONObject errorJson = obj.getJSONObject("error");
          final ZxError zxerror = ErrorCodes.buildError(errorJson);
          out += zxerror.getMessage();
        } catch (final JSONException ignored) {
          out += "error: " + error + "\n";
        }
      }
      final String message = obj.optString("message", "");
      if (!message.isEmpty()) {
        out += message + "\n";
      }
      // Handled like "error": a structured message when possible, otherwise the raw text.
      final String exception = obj.optString("exception", null);
      if (exception != null) {
        try {
          final JSONObject errorJson = obj.getJSONObject("exception");
          final ZxError zxException = ErrorCodes.buildError(errorJson);
          out += zxException.getMessage();
        } catch (final JSONException ignored) {
          out += "exception: " + exception + "\n";
        }
      }

      // indent every line and end the output with a carriage return
      return out.replace("\n", "\n" + indentString) + "\r";
    }

    String out = "";

    // is nested object?
    if (obj.optBoolean("nested", false)) {
      // Each key of response is a server. Its object is rendered recursively with an 8-space
      // margin and must carry "ok" true or a response; otherwise it prints as an error block.
      final JSONObject response = obj.optJSONObject("response");

      final Iterator<String> it = response.keys();
      String serverKey = null;
      while (it.hasNext()) {
        serverKey = it.next();
        out += indentString;
        out += serverKey + ":";
        out += format(response.optJSONObject(serverKey), jsonOutput, 8);
        out += "\n";
      }
      return out;
    }
    // normal response
    else {
      StringBuilder sb = new StringBuilder();
      String value;
      // The top-level message comes before the key/value listing.
      if ((value = obj.optString("message", null)) != null) {
        sb.append(value).append("\n");
      }

      final JSONObject response = obj.optJSONObject("response");
      if (response != null) {
        // Keys are printed in the order returned by the subclass hook.
        sb.append(TextUtils.objectToString(formatJSONKeyValuesOrder(response), 40, 8)).append("\n");
      } else if (obj.optJSONArray("response") != null) {
        sb.append(TextUtils.objectToString(obj.optJSONArray("response"), 40, 8)).append("\n");
      }
      return sb.toString();
    }
  }

  /**
   * Override this method in output formatter to order differently the "keys : values" pairs in the
   * nested objects
   */
  protected JSONObject formatJSONKeyValuesOrder(final JSONObject response) {
    // The default keeps the response's own key order.
    return response;
  }
}
