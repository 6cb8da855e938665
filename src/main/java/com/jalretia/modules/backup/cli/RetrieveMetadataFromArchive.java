/*
 * Groups the metadata retrieval subcommands under the name retrieveMetadataFromArchive. Run on its
 * own, it only prints their help. It supplies the shared constants for those subcommands: the
 * operation name, the progress template keys and the default thread count. Each subcommand is
 * created with this command as its parent.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

public class RetrieveMetadataFromArchive extends ZxBackupCommand
{

  public static final String COMMAND_NAME = "retrieveMetadataFromArchive";
  public static final String KEY_ACCOUNTS_FOUND = "accountsFound";
  public static final String KEY_ACCOUNTS_RETRIEVED = "accountsRetrieved";
  /**
   * The Local subcommand uses this as the default for its threads argument.
   */
  public static final int DEFAULT_NUM_THREADS = 10;

  /**
   * String.format inserts the two key constants, so the placeholders read ${0,accountsFound} and
   * ${0,accountsRetrieved}; renaming a KEY_ constant changes the template with it.
   */
  public static final String sProgressTemplate = String.format(
      " -- \n" +
    " Accounts found        :     ${0,%s}\n" +
    " Accounts retrieved    :     ${0,%s}\n",
    KEY_ACCOUNTS_FOUND, KEY_ACCOUNTS_RETRIEVED
);

  public RetrieveMetadataFromArchive(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    // The parent takes no arguments of its own; everything is parsed by the subcommands.
    return new ZxCLIParameter[0];
  }

  @Override
  public String getCommandOperationName()
  {
    return COMMAND_NAME;
  }

  @Override
  public String getProgressTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    // Does no work of its own and lists the subcommands.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public List<ZxCommand> getSubCommands()
  {
    // A fresh list is built on each call, with three subcommands that all have this command as
    // their parent.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new RetrieveMetadataFromLocalArchive(this));
    commands.add(new RetrieveMetadataFromS3Archive(this));
    commands.add(new RetrieveMetadataFromMinIOArchive(this));
    return commands;
  }

  @Override
  public String getCommandName()
  {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription()
  {
    return "Retrieve metadata archives";
  }

  @Override
  public boolean isHidden()
  {
    return false;
  }
}
