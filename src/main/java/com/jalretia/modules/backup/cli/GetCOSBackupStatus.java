/*
 * Implements getCOSBackupStatus, which sends a ZxBackup request for one class of service or all of
 * them. It prints the reply through the shared formatter and then hands the same reply to the
 * progress monitor. The optional cos_name argument defaults to "all", and the request is also
 * seeded with that value before parsing.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetCOSBackupStatus extends ZxBackupCommand
{

  public GetCOSBackupStatus(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("cos_name", "COSName", false, String.class).setDefaultValue("all")
    };
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite backup getCOSBackupStatus\n" +
           "Shows all the classes of service and their ZxBackup status";
  }

  @Override
  public String getDescription()
  {
    return "Displays the backup status of all COS";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "getCOSBackupStatus");
    // Parsing runs after this put, so it can replace the preset value with a cos_name given on the
    // command line.
    request.put("COSName", "all");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);
    // Progress monitoring follows printing, so the initial reply is shown before any progress
    // output.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", info);
    return 0;
  }

  @Override
  public String getCommandName()
  {
    return "getCOSBackupStatus";
  }
}
