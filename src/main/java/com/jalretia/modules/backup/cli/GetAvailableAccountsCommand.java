/*
 * Runs getAvailableAccounts on the backup module. exec pulls an optional --all flag out of the
 * arguments before the schema parser sees them, sends the request and then chooses how to print
 * the reply. With --all and an ok reply, myFormat renders each account and its dates as indented
 * text; otherwise ZxResponseFormatter prints it. The progress monitor is then run on the reply in
 * both cases.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxDomain;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A ZxCommand that executes the command getAvailableAccounts on the ZxBackup module
 */
public class GetAvailableAccountsCommand extends ZxBackupCommand {

  public GetAvailableAccountsCommand(ZxCommand parent) {
    super(parent);
  }

  /**
   * Returns the specific schema that specifies the parameters used in the command
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    // Command-line names differ from request keys here; for example, hide_deleted is sent as
    // filterDeleteAccount. By default system accounts are hidden, the deleted and existing filters
    // are off, date is last and domains is all.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("date", "date", false, Date.class)
        .setExample("\"dd/MM/yyyy HH:mm:ss\"|last")
        .setDefaultValue("last"),
      new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class)
        .setDefaultValue(""),
      new ZxCLIParameter("domains", "domainList", false, ZxDomain[].class)
        .setDefaultValue("all"),
      new ZxCLIParameter("hide_deleted", "filterDeleteAccount", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("hide_system_accounts", "skipSystemAccount", false, Boolean.class)
        .setDefaultValue("true"),
      new ZxCLIParameter("hide_existing_accounts", "filterExistingAccount", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("output_file", "outputFile", false, ZxPath.class)
        .setDefaultValue(""),
      new ZxCLIParameter("output_headers", "outputHeaders", false, String[].class)
        .setExample("|accountList,accountIdList,accountAndIdList")
        .setDefaultValue("")
    };
  }

  @Override
  public String getUsageExample() {
    // Builds the example from the command's full chain of parents rather than from a fixed prefix.
    return getCommandWithAllParentsAsString() + " date last backup_path /opt/zimbra/backup/jalretia/ hide_deleted false\n" +
      "Shows all accounts in the last backup, showing deleted accounts as well";
  }

  @Override
  public String getDescription() {
    return "Displays all accounts available for restore";
  }

  @Override
  public int exec(String[] args)
    throws Exception {
    JSONObject request = new JSONObject();

    request.put("module", "ZxBackup");
    request.put("action", "getAvailableAccounts");

    // Copying into an ArrayList is needed because Arrays.asList returns a fixed-size list, whose
    // remove would throw UnsupportedOperationException.
    List<String> argsList = new ArrayList<>(Arrays.asList(args));
    boolean mAllOption;
    if (argsList.contains("--all")) {
      request.put("all", "true");
      // List.remove(Object) drops only the first --all, so a second occurrence would still reach
      // the parser.
      argsList.remove("--all");
      mAllOption = true;
      // args is rebuilt only when --all was found; otherwise the original array goes to the parser
      // unchanged.
      args = argsList.toArray(new String[argsList.size()]);
    } else {
      mAllOption = false;
    }

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    // The custom text view is used only when --all was given and the reply's ok flag is true; that
    // path does not consult isJSONOutput. A reply without ok true, or any run without --all, goes
    // to the standard formatter.
    if (mAllOption && info.getBoolean("ok")) {
      System.out.println(myFormat(info));
    } else {
      System.out.println((new ZxResponseFormatter()).format(info, isJSONOutput()));
    }
    (new ZxOperationProgressMonitor(this)).monitorProgress("ZxBackup", info);
    return 0;
  }

  /**
   * Treats every key except ok as an account name whose value holds account_id and dates_array.
   * The text is built by string concatenation, in the order getNames returns the keys.
   */
  protected String myFormat(JSONObject obj) throws JSONException {
    String ret = "";
    String[] keys = obj.getNames();
    for (String accountName : keys) {
      if (!accountName.equals("ok")) {
        JSONObject account_object = obj.getJSONObject(accountName);
        ret += "Account: " + accountName;
        ret += " [id = " + account_object.getString("account_id") + "]\n";
        JSONArray dates_array = account_object.getJSONArray("dates_array");
        // size is read once, before the loop, so the branches below can compare i against the last
        // index.
        for (int i = 0, size = dates_array.size(); i < size; i++) {
          String date = dates_array.getString(i);
          // The first date opens a tab-indented line. If it is the only date, the entry closes
          // with a blank line: one date D gives a tab, then [D], then two newlines. An empty
          // dates_array leaves the account line with no blank line after it.
          if (i == 0) {
            ret += "\t[" + date + (size == 1 ? "]\n\n" : "] ");
          } else if (i < size - 1) {
            ret += "[" + date + "]\n\t[" + date + "] ";
          } else {
            // The last date of a list longer than one also ends the entry with two newlines,
            // separating it from the next account.
            ret += "[" + date + "]\n\n";
          }
        }
      }
    }
    return ret;
  }

  @Override
  public String getCommandName() {
    return "getAvailableAccounts";
  }
}
