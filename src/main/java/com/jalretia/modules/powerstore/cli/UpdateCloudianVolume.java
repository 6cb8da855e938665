/*
 * Issues a volume-update request for a single store type. exec builds a JSON object holding the
 * module, the doUpdateVolume action and this class's StoreType constant, then fills in the
 * arguments following getSchema. It sends the object to getHost() through the command executor,
 * prints the formatted reply and then follows the operation's progress.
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

public class UpdateCloudianVolume extends ZxCommand {

  public UpdateCloudianVolume(DoUpdateVolume doUpdateVolume) {
    super(doUpdateVolume);
  }

  /**
   * Entries pair a command-line name with a request key, e.g. volume_type with volumeType.
   * current_volume_name alone has a true third argument, and current_volume defaults to "false".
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
    return "Cloudian";
  }

  @Override
  public String getDescription() {
    return "Update a volume on Cloudian Object Storage";
  }

  /**
   * Returns 0 on every completed run. Parsing, request and monitoring failures are not caught here
   * and leave as exceptions.
   */
  @Override
  public int exec(String[] args) throws Exception {
    JSONObject requestJson = new JSONObject();
    requestJson.put("module", "ZxPowerstore");
    requestJson.put("action", "doUpdateVolume");
    requestJson.put("storeType", StoreType.CLOUDIAN);

    // Applied after the fixed keys, so the parsed values are added to the same object that is
    // sent.
    new ZxDefaultParser(getSchema()).applySchema(requestJson, args);
    JSONObject soapResponseJson = getCommandExecutor().doRequest(requestJson, getHost());

    final String out = new ZxResponseFormatter().format(soapResponseJson, isJSONOutput());
    System.out.println(out);
    // Progress is followed only after the reply is printed, so the immediate result shows first.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", soapResponseJson);
    return 0;
  }
}
