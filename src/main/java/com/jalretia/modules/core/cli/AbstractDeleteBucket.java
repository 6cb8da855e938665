/*
 * Each subclass fixes a label, used as the subcommand name, and a store type, which is added to
 * the request by its enum constant name. Only the configuration id is asked of the user.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * One subcommand of doDeleteBucket a store type: it sends doDeleteBucket with that store type,
 * which must be the store type of the configuration deleted.
 */
public abstract class AbstractDeleteBucket extends ZxCoreCommand {

  private final String    mLabel;
  private final StoreType mStoreType;

  public AbstractDeleteBucket(DoDeleteBucket deleteBucket, String label, StoreType storeType) {
    super(deleteBucket);
    mLabel = label;
    mStoreType = storeType;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // The one required parameter is the configuration id; its example text shows where such ids
    // can be listed.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("bucket_configuration_id", "bucketConfigurationId", true, String.class)
            .setExample("UUID of the bucket configuration (zxsuite config global get attribute s3BucketConfigurations)"),
    };
  }

  @Override
  protected void addParamsToRequest(JSONObject request) {
    // The store type comes from the subclass and is not a CLI parameter.
    request.put("storeType", mStoreType.name());
  }

  @Override
  public String getCommandName() {
    return mLabel;
  }

  @Override
  public String getPAPIRequestName() {
    return "doDeleteBucket";
  }

  @Override
  public String getDescription() {
    return "Delete a bucket configuration on " + mLabel;
  }

  @Override
  public String getUsageExample() {
    return getCommandWithAllParentsAsString() + " 58fa4ca2-31dd-4209-aa23-48b33b116090";
  }
}
