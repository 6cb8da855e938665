/*
 * Implements the backup getAvailableDomains command, which builds a ZxBackup request, sends it to
 * the host and prints the reply. An "all" keyword is removed from the arguments before parsing,
 * because the schema has no slot for it, and it is sent as a boolean flag instead. When that flag
 * is set and the reply is ok, myFormat renders the domains as text; otherwise the shared response
 * formatter is used. The progress monitor then runs on the same reply.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GetAvailableDomains extends ZxBackupCommand
{

  public GetAvailableDomains(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("date", "date", true, Date.class).setExample("dd/MM/yyyy HH:mm:ss|\"last\""),
      new ZxCLIParameter("backup_path", "dataPath", true, ZxPath.class)
    };
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite backup getavailabledomains last /opt/zimbra/backup/export\n" +
           "Shows all domains in the last backup";
  }

  @Override
  public String getDescription()
  {
    return "Displays all domains available for restore";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "getAvailableDomains");
    // A mutable copy is needed because Arrays.asList returns a fixed-size list whose remove would
    // fail.
    List<String> argsList = new ArrayList<>(Arrays.asList(args));
    boolean mAllOption;
    if (argsList.contains("all"))
    {
      mAllOption = true;
      request.put("all", true);
      // List.remove(Object) drops only the first "all", e.g. [all, last, /opt/backup] becomes
      // [last, /opt/backup], so the parser sees just the date and path.
      argsList.remove("all");
      args = argsList.toArray(new String[argsList.size()]);
    } else
    {
      mAllOption = false;
    }
    // The parser receives the stripped args, so a leftover "all" would be taken as a positional
    // date value.
    new ZxDefaultParser(getSchema()).applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    // On this path isJSONOutput is not consulted, so the all listing is always plain text; a reply
    // that is not ok goes to the generic formatter.
    if (mAllOption && info.optBoolean("ok"))
    {
      System.out.println(myFormat(info));
    } else
    {
      System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    }

    new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", info);
    return 0;
  }

  protected String myFormat(JSONObject obj) throws JSONException
  {
    // Each element of the domains array must carry the four string fields read below; with two
    // domains the text starts "2 domains found." followed by two blank-line separated blocks.
    JSONArray domains = obj.getJSONArray("domains");
    String ret = domains.size() + " domains found.\n\n";
    for (int i = 0, size = domains.size(); i < size; i++)
    {
      JSONObject d = domains.getJSONObject(i);
      ret += "Domain: " + d.getString("zimbraDomainName") + "\n";
      ret += "Domain Type: " + d.getString("zimbraDomainType") + "\n";
      ret += "Mail Status: " + d.getString("zimbraMailStatus") + "\n";
      ret += "ID: " + d.getString("zimbraId") + "\n\n";
    }
    return ret;
  }

  @Override
  public String getCommandName()
  {
    return "getAvailableDomains";
  }
}
