/*
 * Requests an export of the monthly quota usage history from the admin module and prints the
 * formatted response. exec builds a request with only the module and action keys, has the parser
 * add the schema values from args, and sends the request to getHost(). Unlike the other commands
 * sent here, it starts no progress monitor and returns as soon as the response is printed.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

/**
 * Export the monthly quota usage history
 * <p>
 */
public class DoExportQuotaHistory extends ZxAdminCommand {

  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoExportQuotaHistory(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {

    // Three parameters are required: data_type, with example values users or domains; output, as
    // json or csv; and file_path. month, filterByName and fieldName are optional and have no
    // defaults.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("data_type", "dataType", true, String.class)
        .setExample("users|domains"),
      new ZxCLIParameter("output", "output", true, String.class)
        .setExample("json|csv"),
      new ZxCLIParameter("file_path", "filePath", true, String.class),
      new ZxCLIParameter("month", "month", false, String.class)
        .setExample("99/9999"),
      new ZxCLIParameter("filterByName", "name", false, String.class)
        .setExample("admin@example.com|example.com"),
      new ZxCLIParameter("fieldName", "what", false, String.class)
        .setExample("totAccountsOnDomain|totUsedSpaceOnDomain|systemResourcesOnDomain|"
          + "calendarResourcesOnDomain|totAccountsWithUnlimitedSpace|totAvailableSpaceOnDomain|"
          + "totUsedSpaceOnDomainByUnlimitedUsers|maxAccountsOnDomain|spaceUsedAccounts"), };
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doExportQuotaHistory");

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = new ZxResponseFormatter().format(info, isJSONOutput());

    System.out.println(out);

    // Returns 0 for any response that arrives without an exception.
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doExportQuotaHistory";
  }

  @Override
  public String getDescription() {
    return "Export multiple monthly quota usage information both in text and json form";
  }
}
