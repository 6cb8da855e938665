/*
 * Unsets one attribute on a class of service: the COS name goes into the request under objectName,
 * followed by the attribute name, as in "example_cos teamChatEnabled".
 */
package com.jalretia.modules.config.cli.unset;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxCos;

public class UnsetCosConfigCommand extends ExecUnsetConfigCommand
{
  public final static String COS = "cos";
  public final static String NAME = COS;
  public final static String PAPI_REQUEST = "unset_cos_config";


  protected UnsetCosConfigCommand(UnsetConfigCommand parent)
  {
    super(parent,
          NAME,
          PAPI_REQUEST);
  }



  @Override
  public String getDescription()
  {
    return "Unset config of a COS";
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    // The COS value is typed as ZxCos, and it comes before the attribute, as in the usage example.
    return new ZxCLIParameter[] {
      new ZxCLIParameter(COS,OBJECT_NAME,true, ZxCos.class),
      new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE,true,String.class)
    };
  }

  @Override
  public String getUsageExample()
  {
    return this.getCommandWithAllParentsAsString() + " example_cos teamChatEnabled" + "\n  Removes the assigned value to the attribute 'teamChatEnabled' of the COS";
  }
}
