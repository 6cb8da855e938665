/*
 * Declares the schema, texts and name of the command that toggles a shared folder; parsing and
 * sending come from ZxCommand, with the module name supplied by ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Allows or denies the synchronization of a shared folder to the mobile devices of an account.
 */
public class SetSharedFolderSync extends ZxMobileCommand {

  public SetSharedFolderSync(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // All three parameters are required; item_id is read as a Long and allowed as a Boolean, and
    // the account is lowercased.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", "account", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("item_id", "itemId", true, Long.class),
      new ZxCLIParameter("allowed", "allowed", true, Boolean.class).setExample("true|false")
    };
  }

  @Override
  public String getDescription() {
    return "Enables or disables the synchronization of a shared folder on the mobile devices of an account";
  }

  @Override
  public String getCommandName() {
    return "setSharedFolderSync";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile setSharedFolderSync john@example.com 257 true\n"
      + "Lets John's devices synchronize his shared folder 257";
  }
}
