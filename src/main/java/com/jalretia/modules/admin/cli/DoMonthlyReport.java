package com.jalretia.modules.admin.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generate the monthly report for the previous month and saves it in the current
 * ZxAdmin log path.
 * Can be used to display a PARTIAL report for the current month only.
 * This command is scheduled to be automatically executed once per month. To overwrite
 * an existing monthly report the 'force' parameter must be set to true.
 * <p>
 *
 * The operation that performs the actual task is the DoMonthlyReportOperation.
 *
 */
public class DoMonthlyReport extends ZxAdminCommand {

  /**
   * Here the parent of this command must be passed.
   *
   * @param parent The parent of this command
   */
  public DoMonthlyReport(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // month defaults to the literal "previousMonth". A value in mm/yyyy format selects a specific
    // month, and the current month yields a partial report that is not saved. notify_admins is
    // sent as notify. force must be true to overwrite an existing report.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("action", "command", true, String.class).setExample("start"),
      new ZxCLIParameter("month", "month", false, String.class).setExample("mm/yyyy | previousMonth")
        .setDefaultValue("previousMonth"),
      new ZxCLIParameter("force", "force", false, Boolean.class).setDefaultValue("false"),
      new ZxCLIParameter("notify_admins", "notify", false, Boolean.class).setDefaultValue("false") };
  }

  /**
   * Names the server operation that does the work, DoMonthlyReportOperation, as referenced in the
   * class comment.
   */
  @Override
  public String getCommandOperationName() {
    return "DoMonthlyReportOperation";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "doMonthlyReport");
    request.put("message", true);

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    // Follows the report operation's progress after printing the first response. The return value
    // is 0 regardless of the outcome.
    monitor.monitorProgress("ZxAdmin", info);
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doMonthlyReport";
  }

  @Override
  public String getDescription() {
    return "Generate a report of admin activity in the specified month";
  }

  @Override
  public String getUsageExample() {
    // The example month is built from the clock on each call using MM/yyyy (two-digit month,
    // four-digit year), so the help text always shows the current month in the same format the
    // month parameter expects.
    return ("zxsuite admin doMonthlyReport\n" +
    	      "Generates the monthly report for the previous month and saves it in the current"
    	      + ModuleName.ADMIN.getCommercialName()
    	      + " log path"
    	      + "\n" +
    	      "\n" +
    	      "zxsuite admin doMonthlyReport month " + new SimpleDateFormat("MM/yyyy").format(new Date()) + "\n" +
    	      "Generates a PARTIAL monthly report for the current month, without saving it to disk.\n" +
    	      "\n" +
    	      "** NOTE**\n" +
    	      "\n" +
    	      "This command is automatically executed once a month to generate a file containing the report for the\n" +
    	      "previous month. To overwrite an existing report file, set the 'force' parameter to true.\n" +
    	      "If you just want to display an existing report, use the zxsuite admin getMonthlyReport instead.");
  }
}
