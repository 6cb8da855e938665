/*
 * Passes the "usedMemory" and "totalAvailableMemory" keys and the output mode to
 * ZxCLIUtils.resolveBytes, which may rewrite them in obj, then renders obj with
 * ZxResponseFormatter.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.utils.ZxCLIUtils;

public class BytesInfoFormatter implements ZxFormatter {
  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {

    final String[] datekeyList = {
      "usedMemory",
      "totalAvailableMemory",
    };

    // The jsonOutput flag is handed on, so resolveBytes decides whether JSON mode gets any
    // conversion.
    ZxCLIUtils.resolveBytes(obj, datekeyList, jsonOutput);

    return new ZxResponseFormatter().format(obj, jsonOutput);
  }
}
