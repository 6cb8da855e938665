/*
 * Sends an abqImport request that names an input file and a status, and prints the server's reply.
 * Both parameters are required, and the file path goes into the request as a string, not read
 * here. The status is one of the three names shown in its example: Allowed, Blocked or
 * Quarantined.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class AbqImportDevicesCommand extends ZxCommand {

  public AbqImportDevicesCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
        new ZxCLIParameter("input_file", "inputFile", true, String.class)
                .setExample("Path to file"),
        new ZxCLIParameter("status", "status", true, String.class)
                .setExample("Allowed|Blocked|Quarantined")
    };
  }

  @Override
  public int exec(String[] args) throws ZxError {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "abqImport");
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());

    System.out.println(new ZxResponseFormatter().format(info, this.isJSONOutput()));
    return 0;
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return "import";
  }

  @Override
  public String getDescription() {
    return "import devices";
  }

  @Override
  public String getUsageExample() {
    // Hard-coded, unlike the siblings that build it from the parent chain, so renaming a parent
    // leaves this text unchanged.
    return "zxsuite mobile ABQ import /path/to/file Allowed";
  }
}
