/*
 * Declares the command-line shape of the folder sync toggle: an account, an item id and a boolean
 * flag. The class defines no exec of its own, so running it uses the exec it inherits from
 * ZxCommand together with the schema below.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DisableFolderSyncCommand extends ZxCommand {

  /**
   * These constants are the request keys that the schema stores the parsed account, item id and
   * flag under.
   */
  public static final String COMMAND_NAME = "disableFolderSync";
  public static final String ACCOUNT = "account";
  public static final String ITEM_ID = "itemId";
  public static final String DISABLE = "disable";

  public DisableFolderSyncCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("account", ACCOUNT, true, String.class).setToLowerCase(true),
        new ZxCLIParameter("item_id", ITEM_ID, true, Integer.class),
        new ZxCLIParameter("disable", DISABLE, true, Boolean.class)
    };
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "enable/disable folder mobile synchronization";
  }

  @Override
  public String getUsageExample() {
    return 
"zxsuite mobile disableFolderSync user@example.com 300 TRUE\n" +
"zxsuite mobile disableFolderSync 3da53b28-d96d-4966-ae79-907b8553c13e 300 TRUE\n";
  }
}
