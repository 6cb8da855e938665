/*
 * Parent command migrateBackupVolume, whose subcommands each migrate the backup volume to one
 * target. Run alone, exec only prints the subcommands' help and returns 0. getSubCommands builds a
 * fresh list on each call, with Default and Local first and then the external stores sorted by
 * name. The class also defines the progress keys and template that the subcommands reuse.
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.jalretia.modules.backup.cli.ZxBackupCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MigrateBackupVolumeCommand extends ZxBackupCommand {

  public static final String COMMAND_NAME = "migrateBackupVolume";
  /**
   * Equals the "10" that the subcommand schemas give as their threads default.
   */
  public static final int DEFAULT_NUM_THREADS = 10;
  public static final String FOLDERS_KEY = "foldersCounter";
  public static final String FOLDERS_TOTAL_KEY = "foldersTotal";
  public static final String CURRENT_FOLDER_KEY = "currentFolder";
  public static final String MIGRATED_BLOBS_KEY = "migratedBlobs";
  public static final String SKIPPED_BLOBS_KEY = "skippedBlobs";
  public static final String ACCOUNT_ARCHIVES_KEY = "accountArchives";
  public static final String SERVER_CONFIG_KEY = "serverConfig";
  public static final String SKIPPED_SERVER_CONFIG_KEY = "skippedServerConfig";
  public static final String MAP_FILES_KEY = "mapFiles";
  public static final String SKIPPED_MAP_FILES_KEY = "skippedMapFiles";

  /**
   * String.format inserts the keys above, in the listed order, into the ten placeholders. Each
   * placeholder pairs a leading value (0 for counters, empty for the current folder) with its key.
   */
  public static final String sProgressTemplate = String.format(" -- \n" +
          " Folder migrated                     : ${0,%s}/${0,%s}\n" +
          " Current folder                      : ${,%s}\n" +
          " Migrated blobs                      : ${0,%s}\n" +
          " Skipped blobs                       : ${0,%s}\n" +
          " Account archives                    : ${0,%s}\n" +
          " Server configuration files          : ${0,%s}\n" +
          " Skipped server configuration files  : ${0,%s}\n" +
          " Map files                           : ${0,%s}\n" +
          " Skipped map files                   : ${0,%s}\n",
      FOLDERS_KEY, FOLDERS_TOTAL_KEY, CURRENT_FOLDER_KEY, MIGRATED_BLOBS_KEY, SKIPPED_BLOBS_KEY,
      ACCOUNT_ARCHIVES_KEY, SERVER_CONFIG_KEY, SKIPPED_SERVER_CONFIG_KEY, MAP_FILES_KEY,
      SKIPPED_MAP_FILES_KEY);


  public MigrateBackupVolumeCommand(ZxCommand mParent) {
    super(mParent);
  }

  public ZxCLIParameter[] getSchema() {
    // Takes no arguments itself; all arguments belong to the subcommands.
    return new ZxCLIParameter[]{};

  }

  @Override
  public String getCommandOperationName() {
    return COMMAND_NAME;
  }

  @Override
  public int exec(String[] args) throws Exception {
    // Prints the subcommand help and reports success without sending any request.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    List<ZxCommand> commands = new ArrayList<>();

    commands.add(new MigrateBackupDefaultVolumeCommand(this));
    commands.add(new MigrateBackupLocalVolumeCommand(this));

    // Arrays.asList gives a fixed-size list backed by the array. Sorting it in place works, but
    // adding to it would not, which is why the result is copied into commands.
    final List<AbsMigrateBackupVolume> externalStore = Arrays.asList(
        new MigrateBackupS3VolumeCommand(this),
        new MigrateBackupScalityVolumeCommand(this),
        new MigrateBackupMinIOVolumeCommand(this),
        new MigrateBackupEmcVolumeCommand(this),
        new MigrateBackupCloudianVolumeCommand(this),
        new MigrateBackupCephVolumeCommand(this),
        new MigrateBackupCustomS3VolumeCommand(this),
        new MigrateBackupYandexVolumeCommand(this),
        new MigrateBackupAlibabaVolumeCommand(this)
    );

    // Sorting uses case-sensitive String order, giving Alibaba, Ceph, Cloudian, CustomS3, EMC,
    // MinIO, S3, Scality, Yandex. S3 precedes Scality because '3' sorts before 'c'.
    externalStore.sort(Comparator.comparing(AbsMigrateBackupVolume::getCommandName));
    commands.addAll(externalStore);

    return commands;
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDescription() {
    return "Migrate backup volume to a new volume";
  }

  @Override
  public boolean isHidden() {
    // Listed in help, although two of its subcommands (MinIO and Yandex) override isHidden to
    // return true.
    return false;
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  @Override
  public String getProgressTemplate() {
    return sProgressTemplate;
  }
}
