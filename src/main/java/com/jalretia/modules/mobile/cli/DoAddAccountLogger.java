/*
 * Creates an account logger on the server that writes one account's activity at a chosen severity
 * to a given file. exec builds a JSON request and fills it from the arguments through the schema.
 * It then resolves the level name to a SeverityLevel and stops with exit code 1 if the name is
 * unknown. Otherwise it sends the request, prints the formatted reply and monitors progress.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELogModule;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoAddAccountLogger extends ZxMobileCommand {

  public DoAddAccountLogger(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Window size is the only optional parameter. The first three arguments are required and read
    // in order: account, level and file.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
        new ZxCLIParameter("log_level", "level", true, ZxMultipleChoice.class)
            .setExample("trace|debug|info|warn|err|crit"),
        new ZxCLIParameter("log_file", "logFile", true, ZxPath.class),
        new ZxCLIParameter("window_size", "windowSize", false, Integer.class)
            .setExample("a value > 0")
    };
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "doAddAccountLogger");

    new ZxDefaultParser(getSchema()).applySchema(request, args);

    // Lowercasing first lets INFO or Info resolve like info. The lookup yields null for a name it
    // does not know.
    SeverityLevel level =
        ZELogModule.getLevelForName(request.getString("level").toLowerCase());
    if (level == null) {
      System.out.println("Invalid level " + request.getString("level"));
      // Returns before any request is sent, so a mistyped level never reaches the server.
      return 1;
    } else {
      // Replaces the typed level text in the request with the resolved SeverityLevel, so the
      // request carries the looked-up level rather than the user's spelling.
      request.put("level", level);
    }
    JSONObject info = getCommandExecutor().doRequest(request, getHost());

    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }

  @Override
  public String getDescription() {
    return "Add an account logger";
  }

  @Override
  public String getCommandName() {
    return "doAddAccountLogger";
  }

  @Override
  public String getUsageExample() {
    return 
"""
zxsuite mobile doaddaccountlogger john@example.com info /tmp/john_logger
Creates an info account logger for john's account to file /tmp/john_logger

zxsuite mobile doaddaccountlogger john@example.com info /tmp/john_logger window_size 1
Creates an info account logger for john's account to file /tmp/john_logger with window size set to 1.""";

  }
}
