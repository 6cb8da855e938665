/*
 * Sets a domain-level ABQ notification message for one message type and locale by sending a
 * setABQMessage request, then follows its progress. exec first writes the fixed keys, which
 * include the working directory and the DOMAIN message class. It then lets the parser add the
 * schema values, prints the formatted reply, and only after that passes the same reply to the
 * progress monitor. The constructor requires a SetABQMessage parent, so this command sits under
 * that command.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.papi.abq_message.ABQMessage;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class AddDomainABQMessage extends ZxCommand {
  public AddDomainABQMessage (SetABQMessage setAbqMessage) {
    super(setAbqMessage);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The body has a plain form and an HTML form, each with a separate _file variant, and every
    // parameter after locale is optional.
    return new ZxCLIParameter[]{
        /* Mandatory parameters */
        new ZxCLIParameter("domain", "domain", true, String.class)
            .setExample("example.com"),
        new ZxCLIParameter("type", "abqMessageType", true, String.class)
            .setExample("blocked|quarantined"),
        new ZxCLIParameter("locale", "locale", true, String.class)
            .setExample("default|a valid locale"),
        /* Optional parameters */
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
  public String getModuleName() {
    return ModuleName.MOBILE.toString();
  }

  @Override
  public String getCommandName() {
    return "domain";
  }

  @Override
  public String getDescription() {
    return "Add a domain abq message";
  }

  @Override
  public String getUsageExample() {
    return this.getCommandWithAllParentsAsString() +
        " example.com default u0@example.com admin@example.com"
        + " \"Email subject\" \"Email plain text body\" \"<h1>Email HTML body</h1>\"";
  }

  @Override
  public int exec(String[] args) throws Exception {
    /* Create json object out of command line arguments */
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", "setABQMessage");
    // Records the directory the CLI was started from, read from the user.dir system property, so
    // the request carries the caller's location.
    request.put("workingdir", System.getProperty("user.dir"));
    // Sends the enum constant's name, DOMAIN, which marks the message as a domain message.
    request.put("abqMessageClass", ABQMessage.Class.DOMAIN.name());
    new ZxDefaultParser(this.getSchema()).applySchema(request, args);

    /* Execute command and get result json object */
    JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
    /* Format result into human readable format */
    String out = new ZxResponseFormatter().format(info, this.isJSONOutput());
    System.out.println(out);
    /* Let user know that operation is undergoing */
    new ZxOperationProgressMonitor(this).monitorProgress("ZxMobile", info);
    return 0;
  }

}
