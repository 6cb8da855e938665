/*
 * Defines the updateBackupVolume command in the backup module. It holds no logic of its own and
 * only groups update subcommands under itself as parent.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;

public class UpdateBackupVolumeCommand extends BackupCommand {

  public static final String NAME = "updateBackupVolume";

  public UpdateBackupVolumeCommand(ZxCommand mParent) {
    super(mParent);
  }

  @Override
  public String getModuleName() {
    return ModuleName.BACKUP.getModuleName();
  }

  @Override
  public String getCommandName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return "Update backup volume";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    final List<ZxCommand> commands = new ArrayList<>();
    // A new list and a new S3 updater are built on each call, and S3 is the only volume type
    // offered here.
    commands.add(new UpdateS3BackupVolumeCommand(this));
    return commands;
  }
}
