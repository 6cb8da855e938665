/*
 * Defines the Yandex subcommand that updates an existing volume. exec puts the ZxPowerstore
 * module, the doUpdateVolume action and the YANDEX store type into a request and applies the
 * command-line arguments to it using the parameter list from getSchema. It sends the request to
 * the host through the command executor, prints the formatted response and then monitors the
 * operation's progress. Its schema is the same as the MinIO and ScalityS3 ones.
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

/**
 * Subcommand "Yandex" under DoUpdateVolume. It issues doUpdateVolume to ZxPowerstore with the YANDEX
 * store type.
 */
public class UpdateYandexVolume extends ZxCommand {

  /**
   * The parent passed to ZxCommand makes this a subcommand of DoUpdateVolume.
   */
  public UpdateYandexVolume(DoUpdateVolume doUpdateVolume) {
    super(doUpdateVolume);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only current_volume_name passes true as the third argument. bucket_configuration_id refers
    // to credentials already stored in the global configuration, and current_volume defaults to
    // false under the key volumeCurrent.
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
    return "Yandex";
  }

  @Override
  public String getDescription() {
    return "Update a volume on Yandex Object Storage";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject requestJson = new JSONObject();
    requestJson.put("module", "ZxPowerstore");
    requestJson.put("action", "doUpdateVolume");
    requestJson.put("storeType", StoreType.YANDEX);

    // The arguments are applied to the same request object after its fixed fields are set.
    new ZxDefaultParser(getSchema()).applySchema(requestJson, args);
    JSONObject soapResponseJson = getCommandExecutor().doRequest(requestJson, getHost());

    // The formatted response is printed before monitoring begins, and exec returns 0 after
    // monitoring completes.
    final String out = new ZxResponseFormatter().format(soapResponseJson, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxPowerstore", soapResponseJson);
    return 0;
  }
}
