/*
 * Declares the doDeployAuthZimlet command with its name, description and a fixed module name of
 * ZxAuth. Execution is inherited from ZxCommand.
 */
package com.jalretia.modules.auth.cli;

import com.jalretia.zxcli.ZxCommand;

public class DeployAuthZimletCommand extends ZxCommand {

  public static final String COMMAND = "doDeployAuthZimlet";

  public DeployAuthZimletCommand(AuthCommand authCommand) {
    super(authCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxAuth";
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Deploy " + mPackageVendor.getCommercialName() + " Auth zimlet to handle new credentials.";
  }
}
