/*
 * Sends a volume-update request for one store type. exec puts the module, the doUpdateVolume
 * action and this class's StoreType constant into a JSON object, then adds the arguments as
 * getSchema lists them. It sends the object to getHost() through the command executor, prints the
 * formatted reply and afterwards follows the operation's progress.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class UpdateCustomS3Volume extends ZxCommand {

  public UpdateCustomS3Volume(DoUpdateVolume doUpdateVolume) {
    super(doUpdateVolume);
  }

  /**
   * Every entry links a command-line name to a request key, e.g. bucket_configuration_id to
   * bucketConfigurationId. Only current_volume_name has a true third argument, and current_volume
   * defaults to "false".
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("current_volume_name", "currentVolumeName", true, String.class),
        new ZxCLIParameter("volume_name", "volumeName", false, String.class),
        new ZxCLIParameter("volume_type", "volumeType", false, String.class).setExample("primary|secondary"),
        new ZxCLIParameter("volume_prefix", "volumePrefix", false, String.class).setExample("Prefix to the server id used in all objects keys"),
        new ZxCLIParameter("bucket_configuration_id", "bucketConfigurationId", false, String.class).setExample("UUID for already existing service credentials (zxsuite config global get attribute s3BucketConfigurations)"),
        new ZxCLIParameter("current_volume", "volumeCurrent", false, Boolean.class).setDefaultValue("false")
    };
  }

  @Override
  public String getModuleName() {
    return ModuleName.POWERSTORE.toString();
  }

  @Override
  public String getCommandName() {
    return "CustomS3";
  }

  @Override
  public String getDescription() {
    return "Update a volume on Amazon S3 Object Storage or compatible service";
  }

  /**
   * Gives 0 whenever it completes. Nothing here catches failures from parsing, sending or
   * monitoring, so they propagate as exceptions.
   */
  @Override
  public int exec(String[] args) throws Exception {
    JSONObject requestJson = new JSONObject();
    requestJson.put("module", "ZxPowerstore");
    requestJson.put("action", "doUpdateVolume");
    requestJson.put("storeType", StoreType.CUSTOM_S3);

    // Placed after the fixed keys, so the parsed arguments land in the same request object.
    new ZxDefaultParser(getSchema()).applySchema(requestJson, args);
    JSONObject soapResponseJson = getCommandExecutor().doRequest(requestJson, getHost());

    final String out = new ZxResponseFormatter().format(soapResponseJson, isJSONOutput());
    System.out.println(out);
    // The reply is printed before monitoring starts, so the immediate result appears first.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", soapResponseJson);
    return 0;
  }
}
