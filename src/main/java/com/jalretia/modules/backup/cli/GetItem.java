/*
 * Implements getItem, which asks the backup service for one item of an account and prints it.
 * Before the generic parser runs, the date keywords "all" and "last" are pulled out of the
 * arguments and written to the request directly. Any other date value is left for the parser. A
 * blob in the reply is detached, so the formatter prints only the metadata, and the blob is then
 * printed raw after it.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccount;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Date;

public class GetItem extends ZxBackupCommand
{

  public GetItem(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, ZxAccount.class),
      new ZxCLIParameter("item", "itemId", true, String.class),
      new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class)
        .setDefaultValue(""),
      new ZxCLIParameter("dump_blob", "dumpBlob", false, Boolean.class)
        .setDefaultValue("false"),
      new ZxCLIParameter("date", "date", false, Date.class)
        .setDefaultValue("last")
        .setExample("dd/mm/yyyy hh:mm:ss|all"),
      new ZxCLIParameter("blobs_archive", "blobsArchive", false, String.class),
    };

  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite backup getitem a7300a00-56ec-46c3-9773-c6ef7c4f3636 1\n" +
           "Shows item with id = 1 belonging to account a7300a00-56ec-46c3-9773-c6ef7c4f3636";
  }

  @Override
  public String getDescription()
  {
    return "Display an item in a human-readable format.";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject info;
    JSONObject request = new JSONObject();
    request.put("module", "ZxBackup");
    request.put("action", "getItem");
    // The date argument is validated by hand: two "date" tokens or a missing value print an error
    // and still return 0.
    if (ZEArrayUtils.contains(args, "date"))
    {
      if (ZEArrayUtils.lastIndexOf(args, "date") != ZEArrayUtils.firstIndexOf(args, "date"))
      {
        System.out.println("Error: date parameter specified twice.");
        return 0;
      }
      int valueIndex = ZEArrayUtils.lastIndexOf(args, "date") + 1;
      // The value sits right after the last "date" token, e.g. with args [acct, 1, date] the index
      // is 3, past the end, so there is no value.
      if (args.length - 1 < valueIndex)
      {
        System.out.println("Error: date parameter with no value.");
        return 0;
      }
      String dateValue = args[valueIndex];
      // Only the keywords bypass the parser, e.g. [acct, 1, date, last] becomes [acct, 1] with
      // date=last in the request; a literal date stays in args and is parsed as a Date.
      if (dateValue.equalsIgnoreCase("all") || dateValue.equalsIgnoreCase("last"))
      {
        request.put("date", dateValue);
        args = ZEArrayUtils.removeFromArray(args, "date");
        args = ZEArrayUtils.removeFromArray(args, dateValue);
      }
    }

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    info = getCommandExecutor().doRequest(request, getHost());

    String blob = null;
    // This assumes the reply has a response object; the blob is removed before formatting so it is
    // not rendered inside the structured output.
    if (info.getJSONObject("response").containsKey("blob"))
    {
      blob = info.getJSONObject("response").getString("blob");
      info.getJSONObject("response").remove("blob");
    }

    String out = new ZxResponseFormatter().format(info, isJSONOutput());

    System.out.println(out);
    if (blob != null)
    {
      // The raw blob is printed after the formatted metadata.
      System.out.println("Blob:\n\n" + blob);
    }
    new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", info);
    return 0;
  }

  @Override
  public String getCommandName()
  {
    return "getItem";
  }
}
