/*
 * Each subclass fixes a label and a store type. The label becomes the subcommand name and appears
 * in the description. The store type is added to every request as "storeType", using its enum
 * constant name. The schema maps CLI names to request fields, and its required flags differ
 * between S3 or Alibaba and every other store type.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * One subcommand of doCreateBucket a store type: it sends doCreateBucket with that store type.
 * The bucket is reached through the url given; S3 and Alibaba buckets through a region instead.
 */
public abstract class AbstractCreateBucket extends ZxCoreCommand {

  /**
   * Shown to the user as the subcommand name; for example "MinIO" gives the description "Create a
   * bucket configuration on MinIO".
   */
  private final String    mLabel;
  private final StoreType mStoreType;

  public AbstractCreateBucket(DoCreateBucket createBucket, String label, StoreType storeType) {
    super(createBucket);
    mLabel = label;
    mStoreType = storeType;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // For these two types, bucket_name, access_key and secret stay required while both region and
    // url are optional. The CLI name prefix fills the request field destinationPath.
    if (mStoreType == StoreType.S3 || mStoreType == StoreType.ALIBABA) {
      return new ZxCLIParameter[]{
          new ZxCLIParameter("bucket_name", "bucketName", true, String.class).setExample("Bucket name"),
          new ZxCLIParameter("access_key", "accessKey", true, String.class).setExample("Service username"),
          new ZxCLIParameter("secret", "secret", true, String.class).setExample("Service password"),
          new ZxCLIParameter("region", "region", false, String.class).setExample("Bucket region"),
          new ZxCLIParameter("url", "url", false, String.class).setExample("Service URL, in place of the region"),
          new ZxCLIParameter("prefix", "destinationPath", false, String.class).setExample("Prefix added to blobs keys"),
          new ZxCLIParameter("signature_version", "signatureVersion", false, String.class).setExample("V2|V4"),
      };
    }
    // For every other type url is required and there is no region field.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("bucket_name", "bucketName", true, String.class).setExample("Bucket name"),
        new ZxCLIParameter("access_key", "accessKey", true, String.class).setExample("Service username"),
        new ZxCLIParameter("secret", "secret", true, String.class).setExample("Service password"),
        new ZxCLIParameter("url", "url", true, String.class).setExample("Service URL"),
        new ZxCLIParameter("prefix", "destinationPath", false, String.class).setExample("Prefix added to blobs keys"),
        new ZxCLIParameter("signature_version", "signatureVersion", false, String.class).setExample("V2|V4"),
    };
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    // Example: StoreType.CEPH adds "storeType": "CEPH"; every store type sends the same request
    // name, and only this field tells them apart.
    request.put("storeType", mStoreType.name());
  }

  @Override
  public String getCommandName() {
    return mLabel;
  }

  @Override
  public String getPAPIRequestName() {
    return "doCreateBucket";
  }

  @Override
  public String getDescription() {
    return "Create a bucket configuration on " + mLabel;
  }

  @Override
  public String getUsageExample() {
    // Follows the same two-way split as getSchema, so the example shows a region for S3 and
    // Alibaba and a url otherwise.
    if (mStoreType == StoreType.S3 || mStoreType == StoreType.ALIBABA) {
      return getCommandWithAllParentsAsString() + " bucketName accessKey secretKey region eu-west-1";
    }
    return getCommandWithAllParentsAsString() + " bucketName accessKey secretKey https://storage.example.com";
  }
}
