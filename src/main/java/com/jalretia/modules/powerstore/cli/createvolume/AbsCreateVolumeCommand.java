/*
 * Base for the store-specific volume creation subcommands. It supplies the volume name and type
 * parameters and routes every request to the POWERSTORE module under the doCreateVolume request
 * name. It also adds the store type given at construction to the outgoing request. Subclasses
 * extend getSchema by appending to the array returned here.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;

abstract class AbsCreateVolumeCommand extends ZxCommand {

  /**
   * Sibling commands also use this constant to build their usage text and requests.
   */
  public static final String DO_CREATE_VOLUME_PAPI_REQUEST = "doCreateVolume";
  private final StoreType storeType;

  public AbsCreateVolumeCommand(final CreateVolumeCommand doCreateVolume, final StoreType storeType) {
    super(doCreateVolume);
    this.storeType = storeType;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter(
            "volume_name",
            "volumeName",
            true,
            String.class
        ),
      new ZxCLIParameter(
          "volume_type",
          "volumeType",
          true,
          ZxMultipleChoice.class).setExample("primary|secondary")
    };
  }

  @Override
  public String getModuleName() {
    return ModuleName.POWERSTORE.toString();
  }

  @Override
  public String getPAPIRequestName() {
    return DO_CREATE_VOLUME_PAPI_REQUEST;
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    super.addParamsToRequest(request);
    // This runs after the superclass step, so the store type travels alongside whatever that step
    // puts in the request.
    request.put("storeType", this.storeType);
  }
}
