/*
 * Migration target for a local directory. It reuses the base but asks for a required path, paired
 * with volumeRootPath, plus the optional threads count. It describes itself as using "a local
 * mount point" rather than "Local store".
 */
package com.jalretia.modules.backup.cli.migratevolume;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;

class MigrateBackupLocalVolumeCommand extends AbsMigrateBackupVolume {

  private static final String EXAMPLE_TEMPLATE = "zxsuite %s %s %s /path/to/directory";

  public MigrateBackupLocalVolumeCommand(MigrateBackupVolumeCommand migrateBackupVolume) {
    super(migrateBackupVolume, StoreType.LOCAL, "Local", "a local mount point");
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("path", "volumeRootPath", true, String.class),
        new ZxCLIParameter("threads", "threads", false, Integer.class).setDefaultValue(
            "10")
    };
  }

  @Override
  public String getUsageExample() {
    // Its example ends with a sample directory in place of the bucket configuration UUID used by
    // the other targets.
    return String.format(
        EXAMPLE_TEMPLATE,
        getParentCommand().getParentCommand().getCommandName(),
        getParentCommand().getCommandName(),
        "Local");
  }
}
