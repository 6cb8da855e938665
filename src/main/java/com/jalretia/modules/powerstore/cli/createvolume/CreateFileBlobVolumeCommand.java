/*
 * Creates a volume at a local filesystem path with store type LOCAL. It appends a required path
 * plus an optional compression flag and threshold to the base name and type parameters.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxPath;

import org.apache.commons.lang3.ArrayUtils;

public class CreateFileBlobVolumeCommand extends AbsCreateVolumeCommand {

  public CreateFileBlobVolumeCommand(CreateVolumeCommand doCreateVolume) {
    super(doCreateVolume, StoreType.LOCAL);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // When omitted, compression defaults to false and the threshold to 4096 bytes. The threshold's
    // CLI name, compression_threshold_bytes, differs from its request key, volumeThreshold.
    return ArrayUtils.addAll(
        super.getSchema(),
        new ZxCLIParameter("volume_path", "volumePath", true, ZxPath.class),
        new ZxCLIParameter(
            "volume_compressed",
            "volumeCompressed",
            false,
            Boolean.class).setDefaultValue("false"),
        new ZxCLIParameter(
            "compression_threshold_bytes",
            "volumeThreshold",
            false,
            Long.class).setDefaultValue("4096")
    );
  }

  @Override
  public String getCommandName() {
    return "FileBlob";
  }

  @Override
  public String getDescription() {
    return "Add a volume";
  }

  @Override
  public String getUsageExample() {
    // Walks up two parents, past doCreateVolume, to name the module command at the start of the
    // usage line.
    return "zxsuite "
        + this.getParentCommand().getParentCommand().getCommandName()
        + " " + AbsCreateVolumeCommand.DO_CREATE_VOLUME_PAPI_REQUEST
        + " FileBlob volumeName secondary /path/to/store volume_compressed true compression_threshold_bytes 4096";
  }
}
