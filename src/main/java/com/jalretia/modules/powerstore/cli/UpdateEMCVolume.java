/*
 * Sends a volume-update request for one store type. exec fills a JSON object with the module, the
 * doUpdateVolume action and this class's StoreType constant, then merges the arguments described
 * by getSchema. It sends the object to getHost() via the command executor, prints the formatted
 * reply and then tracks the operation's progress.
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

public class UpdateEMCVolume extends ZxCommand {

  public UpdateEMCVolume(DoUpdateVolume doUpdateVolume) {
    super(doUpdateVolume);
  }

  /**
   * Each entry maps a command-line name to a request key, e.g. current_volume to volumeCurrent.
   * Only current_volume_name has a true third argument, and current_volume defaults to "false".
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
    return "EMC";
  }

  @Override
  public String getDescription() {
    return "Update a volume on EMC Object Storage";
  }

  /**
   * Returns 0 whenever it finishes. Errors from parsing, the request or monitoring are not caught
   * here and surface as exceptions.
   */
  @Override
  public int exec(String[] args) throws Exception {
    JSONObject requestJson = new JSONObject();
    requestJson.put("module", "ZxPowerstore");
    requestJson.put("action", "doUpdateVolume");
    requestJson.put("storeType", StoreType.EMC);

    // Runs after the fixed keys are put, so the parsed arguments join them in the object that is
    // sent.
    new ZxDefaultParser(getSchema()).applySchema(requestJson, args);
    JSONObject soapResponseJson = getCommandExecutor().doRequest(requestJson, getHost());

    final String out = new ZxResponseFormatter().format(soapResponseJson, isJSONOutput());
    System.out.println(out);
    // The reply is printed before tracking starts, so the first result is visible at once.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", soapResponseJson);
    return 0;
  }
}
