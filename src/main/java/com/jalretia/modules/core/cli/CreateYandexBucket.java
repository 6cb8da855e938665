/*
 * Defines the CLI subcommand that creates a Yandex bucket configuration through the shared
 * AbstractCreateBucket flow. It adds its own argument schema and, after the inherited request
 * parameters, a fixed storage endpoint, so users never pass a URL themselves.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;

public class CreateYandexBucket extends AbstractCreateBucket {

  /**
   * Fixed endpoint written into each request under "url"; the schema below has no url argument, so
   * this is the only source for it.
   */
  public static final String YANDEX_ENDPOINT = "https://storage.yandexcloud.net";

  /**
   * bucket_name, access_key and secret are required and prefix is optional; a new array is built
   * on each call.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[]{
        new ZxCLIParameter("bucket_name", "bucketName", true, String.class).setExample("Bucket name"),
        new ZxCLIParameter("access_key", "accessKey", true, String.class).setExample("Service username"),
        new ZxCLIParameter("secret", "secret", true, String.class).setExample("Service password"),
        new ZxCLIParameter("prefix", "destinationPath", false, String.class).setExample("Prefix added to blobs keys"),
    };
  }

  public CreateYandexBucket(DoCreateBucket createBucket) {
    super(createBucket, "Yandex", StoreType.YANDEX);
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    super.addParamsToRequest(request);
    // Runs after the inherited parameters have been added, so the fixed endpoint is put into the
    // same request on top of them.
    request.put("url", YANDEX_ENDPOINT);
  }

  @Override
  public String getUsageExample() {
    // The example shows only the three required values; the optional prefix is left out.
    return this.getCommandWithAllParentsAsString() + " bucketName accessKey secretKey";
  }
}
