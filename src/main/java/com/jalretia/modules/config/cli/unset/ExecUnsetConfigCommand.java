/*
 * Builds, sends and reports one unset-config request for one kind of target. Subclasses pass their
 * command name and request name to the constructor and supply the schema. exec fills a JSON
 * request with the module, action, working directory and the fixed "unset" command, lets the
 * parser add the user's arguments, sends it to the host, prints the formatted reply and takes the
 * exit code from the progress monitor.
 */
package com.jalretia.modules.config.cli.unset;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.SortedJSONResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

public abstract class ExecUnsetConfigCommand extends ZxCommand
{
  public static final String ATTRIBUTE = "attribute";
  public static final String OBJECT_NAME = "objectName";
  public static final String VALUE = "value";

  public static final String REQUEST_COMMAND = "unset";


  private final String name;
  private final String papiRequest;

  protected ExecUnsetConfigCommand(UnsetConfigCommand parent,
                                   String name,
                                   String papiRequest)
  {
    super(parent, new SortedJSONResponseFormatter());

    this.name = name;
    this.papiRequest = papiRequest;
  }


  @Override
  public String getModuleName()
  {
    return "ZxConfig";
  }

  @Override
  public String getCommandName()
  {
    return this.name;
  }

  @Override
  public String getPAPIRequestName()
  {
    return this.papiRequest;
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module",getModuleName());
    request.put("action",getPAPIRequestName());
    request.put("workingdir",System.getProperty("user.dir"));
    request.put("command", REQUEST_COMMAND);

    // The parser writes the parsed arguments into the same request object, so they travel with the
    // keys set above.
    new ZxDefaultParser(getSchema()).applySchema(request,args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out = mFormatter.format(info, isJSONOutput());
    System.out.println(out);

    // A reply without an "ok" key counts as a failure.
    if(! info.optBoolean("ok",false) )
    {
      // Syntax and help are printed only in text mode, so JSON output stays a single formatted
      // reply.
      if( info.containsKey("error") && ! isJSONOutput())
      {
        JSONObject error = info.optJSONObject("error");
        // Only the INVALID_VALUE_FOR_PARAMETER error code adds the syntax line and help text;
        // other error codes print just the formatted reply.
        if(error != null &&
           error.containsKey("code") &&
           error.optString("code","").equals("INVALID_VALUE_FOR_PARAMETER")
          )
        {
          ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
          ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
          System.out.println("\nSyntax:");
          System.out.println("   " + synGen.getSyntax());
          System.out.println(helpGen.getHelp());
        }
      }
    }

    // The progress monitor runs whether or not the request succeeded, and its status becomes the
    // process exit code.
    ZxCLIExitStatus exitStatus = new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info );
    return exitStatus.code();
  }
}
