/*
 * Implements getServerConfig, which chooses one of four paths from the parsed arguments. With type
 * "standard" and a file argument, it formats a local JSON backup file. With type "standard" and a
 * date, it asks the server and formats a single stored config, or lists all of them for "all".
 * With any other type, it prints a warning and the server listing with resolved dates. Otherwise
 * it prints syntax and help. The output of every path is printed once at the end.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.ZimbraConfigsFormatter;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.JsonUtils;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.CliDateFormat;
import com.jalretia.zxcli.utils.ZxCLIUtils;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.io.File;

public class GetServerConfig extends ZxBackupCommand
{

  public GetServerConfig(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("type", "type", true, ZxMultipleChoice.class).setExample("standard|customizations"),
      new ZxCLIParameter("date", "date", false, String.class).setExample("\"dd/MM/yyyy HH:mm:ss\"|\"last\"|\"all\""),
      new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class).setDefaultValue(""),
      new ZxCLIParameter("file", "file", false, String.class).setExample("Path to backup file"),
      new ZxCLIParameter("query", "query", false, String.class).setExample("type/id/key")
        .setDefaultValue(""),
      new ZxCLIParameter("verbose", "verbose", false, String.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("colors", "colors", false, String.class)
        .setDefaultValue("false")
    };
  }

  @Override
  public String getUsageExample()
  {
    return
      "zxsuite backup getserverconfig standard date last\n"
        + " Display a summary of the latest backup data for Server and Global configuration.\n"
        + "zxsuite backup getserverconfig standard date last query /\n"
        + " Display the latest backed up server and global configuration settings.\n"
        + "zxsuite backup getserverconfig standard file /path/to/backup/file\n"
        + " Display the contents of a backup file instead of the current server backup.\n"
        + "zxsuite backup getserverconfig standard date last query zimlets/com_zimbra_ymemoticons colors true verbose true\n"
        + " Displays all settings for the com_zimbra_ymemoticons zimlet, using colored output and high verbosity. ";
  }

  @Override
  public String getDescription()
  {
    return "Provides a list of stored server configs";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    // Only the exact string "standard" counts; "customizations" or any other value takes the
    // non-standard path.
    boolean typeStandard = request.getString("type").equals("standard");
    // Without a date argument the request defaults to the latest backup.
    String dateStr = request.optString("date", "last");
    // Module and action are added after parsing, so the parser cannot overwrite them.
    request.put("module", "ZxBackup");
    request.put("action", "getServerConfig");

    String[] datekeyList = new String[]{"date"};
    int width = getWidth();
    String out;
    // Boolean.valueOf yields true only for "true" in any case; any other text gives false.
    Boolean verbose = Boolean.valueOf(request.getString("verbose"));
    Boolean colors = Boolean.valueOf(request.getString("colors"));
    String query = request.getString("query");
    String backupConfigPath = request.getString("file");
    // A local file takes priority over the date, so date is ignored when file is given.
    if (typeStandard && backupConfigPath != null && !backupConfigPath.equals(""))
    {
      File backupConfig = new File(backupConfigPath);
      if (!backupConfig.exists() || !backupConfig.canRead())
      {
        System.out.println("Cannot find backup file: " + backupConfigPath);
        // This is the only path that returns 1.
        return 1;
      }
      JSONObject config = JsonUtils.readJSONObject(backupConfig);
      ZimbraConfigsFormatter configsFormatter =
        new ZimbraConfigsFormatter(config, "/opt/zimbra/conf/attrs/zimbra-attrs.xml",
          query, width, colors, verbose, null, isJSONOutput());
      // A local file has no backup timestamp, so null is passed where the server path passes the
      // config date.
      out = configsFormatter.print();
    } else if (dateStr != null && typeStandard)
    {
      // Any value other than last or all is parsed by CliDateFormat and sent as its epoch
      // milliseconds in decimal text.
      if (!dateStr.equalsIgnoreCase("last") && !dateStr.equalsIgnoreCase("all"))
      {
        CliDateFormat format = new CliDateFormat();
        dateStr = String.valueOf(format.getTimeInMillis(dateStr));
      }
      request.put("date", dateStr);
      JSONObject info = getCommandExecutor().doRequest(request, getHost());
      JSONArray configs;
      StringBuilder sb = new StringBuilder();

      if (!dateStr.equalsIgnoreCase("all"))
      {
        configs = info.getJSONObject("response").getJSONArray("configs");
        // Exactly one config is expected; zero or several print "Nothing found".
        if (configs.length() == 1)
        {
          ZimbraConfigsFormatter configsFormatter =
            new ZimbraConfigsFormatter(configs.getJSONObject(0).getJSONObject("content"), "/opt/zimbra/conf/attrs/zimbra-attrs.xml",
              query, width, colors, verbose, Long.valueOf(info.getJSONObject("response").getJSONArray("configs").getJSONObject(0).getString("date")), isJSONOutput());
          sb.append(configsFormatter.print());

          // With no query, usage hints are built by echoing the original args, e.g. [standard,
          // date, last] gives "zxsuite backup getServerConfig standard date last query /".
          if (query == null || query.length() == 0)
          {
            String command = "zxsuite backup getServerConfig";
            StringBuilder help = new StringBuilder();
            for (String arg : args)
            {
              command = command + " " + arg;
            }
            help.append("\n\nTo display all backed up configurations run:\n");
            help.append(command);
            help.append(" query /");
            help.append("\n\nTo display any particular backed up configuration run:\n");
            help.append(command);
            help.append(" query /type[/id][/key]");
            sb.append(help.toString());
          }
        } else
        {
          sb.append("Nothing found");
        }
        out = sb.toString();
      } else
      {
        // For "all", the raw listing goes through the generic formatter instead.
        out = new ZxResponseFormatter().format(info, isJSONOutput());
      }
    } else if (!typeStandard && dateStr != null)
    {
      // The warning is printed before the request, in JSON output mode as well.
      System.out.println("ATTENTION: These files contain the directories {zimbraHome}/conf/ " +
        "and {zimbraHome}/postfix/conf/ compressed into a single archive.");
      System.out.println("           Restore can only be performed manually. Do it only if you know what you're doing.\n");
      JSONObject info = getCommandExecutor().doRequest(request, getHost());
      // Only the "date" key is rewritten by resolveDates.
      ZxCLIUtils.resolveDates(info, datekeyList, isJSONOutput());
      out = new ZxResponseFormatter().format(info, isJSONOutput());
      // This is the only branch that runs the progress monitor.
      new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", info);
    } else
    {
      // This branch is reached only when dateStr is null.
      StringBuilder sb = new StringBuilder();
      ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
      ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);

      sb.append("Syntax:");
      sb.append("\n   " + synGen.getSyntax());
      sb.append("\n" + helpGen.getHelp());
      out = sb.toString();
    }

    System.out.println(out);

    return 0;
  }

  @Override
  public String getCommandName()
  {
    return "getServerConfig";
  }

}
