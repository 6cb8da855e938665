/*
 * Declares the "list" leaf under the token command: one required account and two optional
 * credential filters, with no child commands. Unlike its siblings, its usage text is built from
 * the parent's own usage example rather than from the parent command chain.
 */
package com.jalretia.modules.auth.cli.token;

import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.modules.auth.cli.TokenCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.Collections;
import java.util.List;

public class ListTokenCommand extends SubCommand<TokenCommand> {

  public static final String COMMAND = "list";
  public static final String PARAMETER_ACCOUNT = "account";
  public static final String PARAMETER_CREDENTIAL_ID = "credentialId";
  public static final String PARAMETER_CREDENTIAL_LABEL = "credentialLabel";

  public ListTokenCommand(TokenCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only account is required, so the credential id and label filters may each be left out
    // independently.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("account", PARAMETER_ACCOUNT, true, String.class)
        .setExample("uuid|user1@example.com"),
      new ZxCLIParameter("credential_id", PARAMETER_CREDENTIAL_ID, false, String.class),
      new ZxCLIParameter("credential_label", PARAMETER_CREDENTIAL_LABEL, false, String.class),
    };
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Get the list of tokens for {account}";
  }

  @Override
  public String getUsageExample() {
    // The result begins with whatever the parent's usage example prints, then appends " list
    // {account} ..." with sample filter values, so changing the parent's example changes this line
    // too.
    return getParentCommand().getUsageExample()
    + String.format(
      " %s {account} credential_id j18ai credential_label myCredential",
      getCommandName()
    );
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
