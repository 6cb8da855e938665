/*
 * Defines setHSMPolicy. It extends ZxPowerstoreCommand rather than ZxCommand, and takes one policy
 * string.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class SetHsmPolicy extends ZxPowerstoreCommand {

  public SetHsmPolicy(ZxCommand parentCommand) {
    super(parentCommand);
  }

  /**
   * hsm_policy maps to the request key hsmPolicy and has a true third argument.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("hsm_policy", "hsmPolicy", true, String.class)
    };
  }

  @Override
  public String getDescription() {
    return "Set the default HSM policy";
  }

  @Override
  public String getCommandName() {
    return "setHSMPolicy";
  }

  /**
   * Built from the parent's command name, so the example follows any rename of the parent.
   */
  @Override
  public String getUsageExample() {
    return "zxsuite " +
        getParentCommand().getCommandName()
        + " +sethsmpolicy \"message, document:before:-2month\"" + "\n" +
        "Sets the new default HSM policy";
  }
}
