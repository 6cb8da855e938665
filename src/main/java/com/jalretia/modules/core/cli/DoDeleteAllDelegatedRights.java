/*
 * Guards a destructive ZxCore request that deletes all admin delegation settings behind a typed
 * confirmation phrase. exec fills a request with module, action and message, merges the parsed CLI
 * arguments into it, and sends it only if the confirm value matches confString ignoring case. On a
 * match the confirm field is replaced by boolean true, the reply is printed and its progress
 * monitored; otherwise two notice lines are printed and nothing is sent.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

/** Deletes all Admin Delegation settings once the confirmation string is given. */
public class DoDeleteAllDelegatedRights extends ZxCoreCommand {

  /**
   * The exact phrase the user must type as the confirm argument; the usage text quotes this same
   * constant so the phrase shown and the phrase checked cannot drift apart.
   */
  public static final String confString =
      "I read the documentation and want to delete all Admin Delegation settings";

  public DoDeleteAllDelegatedRights(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("confirm", "confirm", true, String.class)
          .setExample("confirmation string")
    };
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "doDeleteAllDelegatedRights");
    request.put("message", true);

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // A missing confirm yields the empty string, which never matches the phrase, so the command
    // falls through to the refusal branch.
    String confirmation = request.optString("confirm", "");
    // Case is ignored, so the phrase typed in any capitalization passes, but any other difference
    // in wording or spacing fails.
    if (confirmation.equalsIgnoreCase(confString)) {
      // The typed phrase is overwritten with boolean true, so the request sent carries a flag
      // rather than the text.
      request.put("confirm", true);
      JSONObject info = getCommandExecutor().doRequest(request, getHost());
      System.out.println(
          new ZxResponseFormatter().format(info, isJSONOutput()));
      // Monitoring starts only after the first reply has been printed and uses that same reply
      // object.
      new ZxOperationProgressMonitor(this).monitorProgress("ZxCore", info);
    } else {
      System.out.println("Invalid confirmation string.");
      System.out.println("No action was performed.");
    }
    // Both branches return 0, so a wrong phrase is reported only by the printed text, not by the
    // exit code.
    return 0;
  }

  @Override
  public String getCommandName() {
    return "doDeleteAllDelegatedRights";
  }

  @Override
  public String getDescription() {
    return "This command deletes both "
        + ModuleName.ADMIN.getCommercialName()
        + " and Zimbra's own Admin Delegation settings";
  }

  @Override
  public String getUsageExample() {
    StringBuilder message = new StringBuilder();
    // The usage text doubles as a warning and embeds confString verbatim so the user sees the
    // exact phrase to type.
    message.append(
        "***Warning***" + ": This command will delete both ")
        .append(ModuleName.ADMIN.getCommercialName())
        .append( " and Zimbra's own Admin\n" +
            "Delegation settings reverting the Admin Delegation configuration to that of a fresh Zimbra installation.\n" +
            "Please read the documentation carefully before executing this command.\n\n" +
            "Use the value \"")
        .append(confString)
        .append("\" as 'confirmation string' in order\n" + "to make sure you don't execute this command inadvertently.\n" +
            "No action was performed.\n");
    return message.toString();
  }
}
