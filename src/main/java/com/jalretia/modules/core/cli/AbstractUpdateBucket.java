/*
 * Each subclass fixes a label, used as the subcommand name, and a store type, which is added to
 * the request by its enum constant name. Only the configuration id is required, so a call may
 * change any subset of the other fields.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * One subcommand of doUpdateBucket a store type: it sends doUpdateBucket with that store type.
 * The fields given replace those of the configuration; the others are kept.
 */
public abstract class AbstractUpdateBucket extends ZxCoreCommand {

  private final String    mLabel;
  private final StoreType mStoreType;

  public AbstractUpdateBucket(DoUpdateBucket updateBucket, String label, StoreType storeType) {
    super(updateBucket);
    mLabel = label;
    mStoreType = storeType;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Unlike creation, url is optional for every store type here. S3 and Alibaba differ only by
    // the extra region field.
    if (mStoreType == StoreType.S3 || mStoreType == StoreType.ALIBABA) {
      // Every field except bucket_configuration_id is optional. The CLI name prefix fills the
      // request field destinationPath, and signature_version takes V2 or V4 as in its example.
      return new ZxCLIParameter[]{
          new ZxCLIParameter("bucket_configuration_id", "bucketConfigurationId", true, String.class).setExample("UUID of the bucket configuration"),
          new ZxCLIParameter("bucket_name", "bucketName", false, String.class).setExample("Bucket name"),
          new ZxCLIParameter("access_key", "accessKey", false, String.class).setExample("Service username"),
          new ZxCLIParameter("secret", "secret", false, String.class).setExample("Service password"),
          new ZxCLIParameter("region", "region", false, String.class).setExample("Bucket region"),
          new ZxCLIParameter("url", "url", false, String.class).setExample("Service URL, in place of the region"),
          new ZxCLIParameter("prefix", "destinationPath", false, String.class).setExample("Prefix added to blobs keys"),
          new ZxCLIParameter("signature_version", "signatureVersion", false, String.class).setExample("V2|V4"),
      };
    }
    return new ZxCLIParameter[]{
        new ZxCLIParameter("bucket_configuration_id", "bucketConfigurationId", true, String.class).setExample("UUID of the bucket configuration"),
        new ZxCLIParameter("bucket_name", "bucketName", false, String.class).setExample("Bucket name"),
        new ZxCLIParameter("access_key", "accessKey", false, String.class).setExample("Service username"),
        new ZxCLIParameter("secret", "secret", false, String.class).setExample("Service password"),
        new ZxCLIParameter("url", "url", false, String.class).setExample("Service URL"),
        new ZxCLIParameter("prefix", "destinationPath", false, String.class).setExample("Prefix added to blobs keys"),
        new ZxCLIParameter("signature_version", "signatureVersion", false, String.class).setExample("V2|V4"),
    };
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    // The store type comes from the subclass, not from the user, so it cannot be changed through
    // this command.
    request.put("storeType", mStoreType.name());
  }

  @Override
  public String getCommandName() {
    // Also used in the description, so "Ceph" gives "Update a bucket configuration on Ceph".
    return mLabel;
  }

  @Override
  public String getPAPIRequestName() {
    return "doUpdateBucket";
  }

  @Override
  public String getDescription() {
    return "Update a bucket configuration on " + mLabel;
  }

  @Override
  public String getUsageExample() {
    return getCommandWithAllParentsAsString() + " 58fa4ca2-31dd-4209-aa23-48b33b116090 secret newSecretKey";
  }
}
