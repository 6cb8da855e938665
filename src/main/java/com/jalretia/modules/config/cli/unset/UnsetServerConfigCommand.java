/*
 * Unsets one attribute on a server: the server name goes into the request under objectName,
 * followed by the attribute name, as in "mail.example.com teamChatEnabled".
 */
package com.jalretia.modules.config.cli.unset;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxServer;

public class UnsetServerConfigCommand extends ExecUnsetConfigCommand
{
  public final static String SERVER = "server";
  public final static String NAME = SERVER;
  public final static String PAPI_REQUEST = "unset_server_config";


  protected UnsetServerConfigCommand(UnsetConfigCommand parent)
  {
    super(parent,
          NAME,
          PAPI_REQUEST);
  }


  @Override
  public String getDescription()
  {
    return "Unset config of a server";
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    // The server value is typed as ZxServer and comes before the attribute name.
    return new ZxCLIParameter[] {
      new ZxCLIParameter(SERVER,OBJECT_NAME,true, ZxServer.class),
      new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE,true,String.class)
    };
  }

  @Override
  public String getUsageExample()
  {
    return this.getCommandWithAllParentsAsString() + " mail.example.com teamChatEnabled" + "\n  Removes the assigned value to the attribute 'teamChatEnabled' of the server";
  }
}
