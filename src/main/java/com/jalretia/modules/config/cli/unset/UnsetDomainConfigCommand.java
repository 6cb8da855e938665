/*
 * Unsets one attribute on a domain: the domain name goes into the request under objectName,
 * followed by the attribute name, as in "example.com teamChatEnabled".
 */
package com.jalretia.modules.config.cli.unset;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxDomain;

public class UnsetDomainConfigCommand extends ExecUnsetConfigCommand
{
  public final static String DOMAIN = "domain";
  /**
   * This hides the inherited ATTRIBUTE with the same string value, so the schema below still uses
   * the key "attribute".
   */
  public final static String ATTRIBUTE = "attribute";

  public final static String NAME = DOMAIN;
  public final static String PAPI_REQUEST = "unset_domain_config";


  protected UnsetDomainConfigCommand(UnsetConfigCommand parent)
  {
    super(parent,
          NAME,
          PAPI_REQUEST);
  }

  
  @Override
  public String getDescription()
  {
    return "Unset config of a domain";
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    // The domain value is typed as ZxDomain and comes before the attribute name.
    return new ZxCLIParameter[] {
      new ZxCLIParameter(DOMAIN,OBJECT_NAME,true, ZxDomain.class),
      new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE,true,String.class)
    };
  }

  @Override
  public String getUsageExample()
  {
    return this.getCommandWithAllParentsAsString() + " example.com teamChatEnabled" + "\n  Removes the assigned value to the attribute 'teamChatEnabled' of the domain";
  }
}
