/*
 * Runs the admin module's "doAdminMigration" action, which the description calls an update of the
 * rights configuration, prints the formatted response and then follows the operation with a
 * progress monitor. The CLI name doMigrateAdmin differs from the server action name, so a search
 * for one will not find the other.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

/**
 * Migrate Admin
 * <p>
 */
public class DoMigrateAdmin extends ZxAdminCommand {



  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoMigrateAdmin(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {

    // action is required, with "start" as its example value; force is a Boolean that defaults to
    // "false".
    return new ZxCLIParameter[] {
      new ZxCLIParameter("action", "command", true, String.class).setExample("start"),
      new ZxCLIParameter("force", "force", false, Boolean.class).setDefaultValue("false"), };
  }

  @Override
  public int exec(String[] args) throws Exception {

    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doAdminMigration");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));


    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxAdmin", info);
    // The method returns 0 whatever the response says; exceptions from the request or from the
    // monitor are the only other way it ends.
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doMigrateAdmin";
  }

  @Override
  public String getDescription() {
    return "update the configuration of rights";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite admin doMigrateAdmin\n" +
    "zxsuite admin doMigrateAdmin force true";
  }
}
