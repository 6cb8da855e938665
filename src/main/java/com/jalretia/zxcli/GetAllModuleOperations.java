/*
 * Base for per-module "getAllOperations" commands. It asks the core module for all running and
 * queued operations, drops each entry whose module field differs from this command's module name,
 * and prints the rest through the command's formatter. The verbose option sends
 * showHiddenOperations, which defaults to false.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.core.cli.GetAllOperations;
import com.jalretia.zxcli.format.ZxFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

import java.util.Iterator;

public abstract class GetAllModuleOperations extends GetAllOperations
{
  public GetAllModuleOperations(final ZxCommand parent, final ZxFormatter responseFormatter)
  {
    super(parent, responseFormatter);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("verbose", "showHiddenOperations", false, Boolean.class).setDefaultValue("false")
    };
  }

  @Override
  public String getDescription()
  {
    return "Displays all running and queued operations";
  }

  @Override
  public int exec(final String[] args) throws Exception
  {
    final JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "getAllOperations");
    new ZxDefaultParser(getSchema()).applySchema(request, args);

    // getHost() picks the target server; the reply's "response" object carries the "operationList"
    // array filtered below.
    final JSONObject info = getCommandExecutor().doRequest(request, getHost());
    final JSONObject operations = info.getJSONObject("response");

    // The array is edited in place through its iterator, so only the kept entries stay in the
    // operations object.
    Iterator<Object> iterator = operations.getJSONArray( "operationList" ).iterator();

    // keep only the operations belonging to this module
    while (iterator.hasNext())
    {
      JSONObject operation = (JSONObject) iterator.next();
      // An entry with no module field counts as "", so it is removed unless getModuleName() is
      // also "".
      if (!operation.optString("module", "").equals(getModuleName())) {
        iterator.remove();
      }
    }

    info.put("response", operations);

    final ZxFormatter responseFormatter = getFormatter();

    System.out.println( responseFormatter.format(info, isJSONOutput()) );

    return 0;
  }

  @Override
  public String getCommandName()
  {
    return "getAllOperations";
  }
}
