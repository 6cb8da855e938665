package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;

/**
 * interface for formatting json data into a human-readable form.
 */
public interface ZxFormatter {
  /**
   * Renders obj as human-readable text, or as JSON when jsonOutput is true.
   */
  String format(JSONObject obj, final boolean jsonOutput);

  /**
   * indent is a left margin in spaces, for implementations that use it.
   */
  String format(JSONObject obj, final boolean jsonOutput, final int indent);
}
