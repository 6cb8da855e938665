/*
 * Unsets one attribute on an account: the account name goes into the request under objectName,
 * followed by the attribute name.
 */
package com.jalretia.modules.config.cli.unset;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxAccount;

public class UnsetAccountConfigCommand extends ExecUnsetConfigCommand
{
  public final static String ACCOUNT = "account";
  /**
   * The subcommand word and the parameter name are the same string, "account".
   */
  public final static String NAME = ACCOUNT;
  public final static String PAPI_REQUEST = "unset_account_config";

  protected UnsetAccountConfigCommand(UnsetConfigCommand parent)
  {
    super(parent,
          NAME,
          PAPI_REQUEST);
  }


  @Override
  public String getDescription()
  {
    return "Unset config of an account";
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    // Parameter order matches the usage example, account first and then attribute, and the account
    // value is typed as ZxAccount.
    return new ZxCLIParameter[] {
      new ZxCLIParameter(ACCOUNT,OBJECT_NAME,true, ZxAccount.class),
      new ZxCLIParameter(ATTRIBUTE, ATTRIBUTE,true,String.class)
    };
  }

  @Override
  public String getUsageExample()
  {
    return this.getCommandWithAllParentsAsString() + " u0@example.net teamChatEnabled" + "\n  Removes the assigned value to the attribute 'teamChatEnabled' of the account";
  }
}
