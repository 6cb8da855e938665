/*
 * Declares only the schema, texts and name of the command; parsing and sending come from
 * ZxCommand, with the module name supplied by ZxMobileCommand.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;

/**
 * Sets one mobile provisioning attribute of an account or a class of service.
 */
public class SetProvisioning extends ZxMobileCommand {

  public SetProvisioning(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // All four parameters are required, in this order; the target is lowercased, and the key and
    // value are passed through unchanged.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("target_type", "targetType", true, ZxMultipleChoice.class).setExample("account|cos"),
      new ZxCLIParameter("target", "target", true, String.class).setToLowerCase(true),
      new ZxCLIParameter("key", "key", true, String.class),
      new ZxCLIParameter("value", "value", true, String.class)
    };
  }

  @Override
  public String getDescription() {
    return "Sets a mobile provisioning attribute value for the specified target";
  }

  @Override
  public String getCommandName() {
    return "setProvisioning";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite mobile setProvisioning account john@example.com zimbraMobilePolicyAllowDesktopSync true\n"
      + "Allows desktop sync on John's mobile devices";
  }
}
