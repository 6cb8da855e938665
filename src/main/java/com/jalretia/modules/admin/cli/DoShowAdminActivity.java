/*
 * Defines the CLI side of doShowAdminActivity: its parameter schema, name, description and usage
 * example. The request goes to the ZxAdmin module named by the base class.
 */
package com.jalretia.modules.admin.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.Date;

/**
 * Searches the admin activity log of all servers. In notification mode the result is sent to the
 * requester by mail and/or saved in the requester's briefcase by an operation.
 */
public class DoShowAdminActivity extends ZxAdminCommand {

  public DoShowAdminActivity(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Every parameter is optional (third argument false). admin is lowercased, outcome takes true,
    // false or all, and additionalNotifications is one comma-separated list of addresses. The
    // briefcase, attachment and additionalNotifications options correspond to the Briefcase and
    // mail choices of ZxSendLogNotificationOperation.
    return new ZxCLIParameter[] {
      new ZxCLIParameter("admin", "admin", false, String.class).setToLowerCase(true),
      new ZxCLIParameter("actionName", "actionName", false, String.class).setExample("CreateAccount"),
      new ZxCLIParameter("dateStart", "dateStart", false, Date.class),
      new ZxCLIParameter("dateEnd", "dateEnd", false, Date.class),
      new ZxCLIParameter("clientIP", "clientIP", false, String.class),
      new ZxCLIParameter("outcome", "outcome", false, String.class).setExample("true|false|all"),
      new ZxCLIParameter("showAuths", "showAuths", false, Boolean.class),
      new ZxCLIParameter("timeOrderDescending", "timeOrderDescending", false, Boolean.class),
      new ZxCLIParameter("maxResultSize", "maxResultSize", false, Integer.class),
      new ZxCLIParameter("notificationMode", "notificationMode", false, Boolean.class),
      new ZxCLIParameter("briefcase", "briefcase", false, Boolean.class),
      new ZxCLIParameter("attachment", "attachment", false, Boolean.class),
      new ZxCLIParameter("additionalNotifications", "additionalNotifications", false, String.class)
        .setExample("admin@example.com,..."), };
  }

  @Override
  public String getCommandName() {
    // Same string as the handler key registered in AdminPapiHandlerPopulator.
    return "doShowAdminActivity";
  }

  @Override
  public String getDescription() {
    return "Shows the actions performed by the admins";
  }

  @Override
  public String getUsageExample() {
    // Two filters combined: only actions that are both by that admin and named CreateAccount.
    return "zxsuite admin doShowAdminActivity admin john@example.com actionName CreateAccount\n" +
    "Shows the accounts created by John";
  }
}
