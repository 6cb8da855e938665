/*
 * Declares the "invalidate" leaf under the token command as metadata only: two required string
 * parameters (account and token id), a description, a usage line and an empty child list. Parsing
 * and execution come from the inherited SubCommand behaviour, because no exec is overridden here.
 */
package com.jalretia.modules.auth.cli.token;

import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.modules.auth.cli.TokenCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.Collections;
import java.util.List;

public class InvalidateTokenCommand extends SubCommand<TokenCommand> {

  public static final String COMMAND = "invalidate";
  public static final String PARAMETER_TOKEN_ID = "tokenId";
  public static final String PARAMETER_ACCOUNT = "accountId";

  public InvalidateTokenCommand(TokenCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The second constructor arguments repeat the values of PARAMETER_ACCOUNT and
    // PARAMETER_TOKEN_ID as literals, so renaming either constant needs the same edit here.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(
        "account",
        "accountId",
        true,
        String.class
      ).setExample("user@example.com|uuid"),
      new ZxCLIParameter(
        "token_id",
        "tokenId",
        true,
        String.class
      ).setExample("uuid|all")
    };
  }

  @Override
  public String getCommandName() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Remove {token} from token list and trusted ip's list.";
  }

  @Override
  public String getUsageExample() {
    // Prefixes the full parent chain, then one sample account and one sample token id, in the same
    // order as the schema.
    return getCommandWithAllParentsAsString()
      + " user@example.com 49561162-d3fa-452f-aef0-d5fd2875695d";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    return Collections.emptyList();
  }
}
