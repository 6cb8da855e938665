/*
 * Resolves "dateEnd", "dateStart" and "lastLicenseValidation" through ZxCLIUtils.resolveDates with
 * the output mode, then renders obj with ZxResponseFormatter. Exceptions from either call are not
 * caught here.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.utils.ZxCLIUtils;

public class ZxGetLicenseInfoFormatter implements ZxFormatter {
  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {

    final String[] datekeyList = {
      "dateEnd",
      "dateStart",
      "lastLicenseValidation",
    };

    ZxCLIUtils.resolveDates(obj, datekeyList, jsonOutput);

    return new ZxResponseFormatter().format(obj, jsonOutput);
  }
}
