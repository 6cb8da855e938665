/*
 * CLI command that turns its arguments into a JSON request for the module's setABQMessage action
 * and sends it to the chosen host. With no arguments it sends nothing and prints help for its one
 * subcommand, AddDomainABQMessage. The request carries the module name, the action, the caller's
 * working directory and the GLOBAL message class. The schema parser then adds the values given on
 * the command line. The reply is printed, as JSON when that output is selected, and is then passed
 * to the progress monitor.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the global blocked or quarantined notification message for a locale; its "domain"
 * subcommand sets the message of one domain. Without arguments it lists its subcommands.
 */
public class SetABQMessage extends ZxMobileCommand
{
  /**
   * Used both as the request's action and as the command name.
   */
  public static final String ACTION = "setABQMessage";

  public SetABQMessage ( MobileCommand parent )
  {
    super ( parent );
  }

  @Override
  public ZxCLIParameter[] getSchema ()
  {
    // Only type and locale are required; the other seven parameters are optional.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("type", "abqMessageType", true, String.class)
            .setExample("blocked|quarantined"),
        new ZxCLIParameter("locale", "locale", true, String.class)
            .setExample("default|a valid locale"),
        new ZxCLIParameter("from", "from", false, String.class),
        new ZxCLIParameter("reply_to", "replyTo", false, String.class),
        new ZxCLIParameter("subject", "subject", false, String.class),
        new ZxCLIParameter("body_plain", "bodyPlain", false, String.class),
        new ZxCLIParameter("body_plain_file", "bodyPlainFile", false, String.class),
        new ZxCLIParameter("body_html", "bodyHtml", false, String.class),
        new ZxCLIParameter("body_html_file", "bodyHtmlFile", false, String.class)
    };
  }

  @Override
  public int exec ( String[] args ) throws Exception
  {
    // Returning 0 here reports success even though nothing was sent.
    if (args.length == 0)
    {
      System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
      return(0);
    }
    JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    request.put("action", ACTION);
    request.put("workingdir", System.getProperty("user.dir"));
    // No schema parameter is named abqMessageClass, so the class set here cannot be replaced by
    // the values applied next.
    request.put("abqMessageClass", ABQMessage.Class.GLOBAL.name());
    new ZxDefaultParser(getSchema()).applySchema(request, args);

    // The reply is used twice: it is printed, and it is handed to the progress monitor.
    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
    new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
    return(0);
  }

  @Override
  public String getDescription ()
  {
    return ("Set the global ABQ message of a locale, or the message of a domain");
  }

  @Override
  public String getCommandName ()
  {
    return (ACTION);
  }

  @Override
  public String getUsageExample ()
  {
    return (getCommandWithAllParentsAsString() + " blocked default u0@example.com admin@example.com"
        + " \"Device blocked\" \"Your device ${device_id} is blocked\"");
  }

  @Override
  public List<ZxCommand> getSubCommands ()
  {
    List<ZxCommand> commands = new ArrayList<>();
    // The only subcommand, built with this command as its parent.
    commands.add(new AddDomainABQMessage(this));
    return (commands);
  }
}
