/*
 * Unsets one global attribute. No target object is named, so the request carries only the
 * attribute.
 */
package com.jalretia.modules.config.cli.unset;

import com.jalretia.zxcli.ZxCLIParameter;

public class UnsetGlobalConfigCommand extends ExecUnsetConfigCommand
{
  public final static String GLOBAL = "global";
  public final static String NAME = GLOBAL;
  public final static String PAPI_REQUEST = "unset_global_config";

  protected UnsetGlobalConfigCommand(UnsetConfigCommand parent)
  {
    super(parent,
          NAME,
          PAPI_REQUEST);
  }

  @Override
  public String getDescription()
  {
    return "Unset global configuration";
  }


  @Override
  public ZxCLIParameter[] getSchema()
  {
    // With just one parameter the request has no objectName key, unlike the other unset
    // subcommands.
    return new ZxCLIParameter[] {
      new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE,true,String.class),
    };
  }

  @Override
  public String getUsageExample()
  {
    return this.getCommandWithAllParentsAsString() + " teamChatEnabled" + "\n  Removes the assigned value to the global attribute 'teamChatEnabled'";
  }

}
