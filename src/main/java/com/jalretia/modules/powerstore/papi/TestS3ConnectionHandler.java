/*
 * Loads a saved bucket configuration by the bucketId parameter, optionally compares the requested
 * storeType with it, then builds an S3 file system for it and asks its client whether the bucket
 * answers. The checks run in that order, so a store type mismatch is reported before any
 * connection is attempted. Every outcome after the configuration is found is a success or fail
 * response, not an exception.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3FSFactory;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Tells whether the bucket of a saved bucket configuration answers, through the client of its
 * store type. An unknown configuration is INVALID_CREDENTIALS; a store type, when given, must be
 * the configuration's own.
 */
public class TestS3ConnectionHandler extends ZEPAPIHandler
{
  public static final String NAME = "testS3Connection";

  private final BucketManagementUtils mBucketManagementUtils;
  private final S3FSFactory           mS3FSFactory;

  @Inject
  public TestS3ConnectionHandler(BucketManagementUtils bucketManagementUtils, S3FSFactory s3FSFactory)
  {
    mBucketManagementUtils = bucketManagementUtils;
    mS3FSFactory = s3FSFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    S3BucketConfiguration configuration = mBucketManagementUtils.retrieveCredentialsFromUUID(context.getParameter("bucketId"));
    String storeType = context.getParameter("storeType", "");
    // An empty storeType, which is also the default when the parameter is absent, skips the
    // comparison; otherwise StoreType.fromString of it must equal the configuration's type, and a
    // mismatch returns a fail response naming both.
    if (!storeType.isEmpty() && StoreType.fromString(storeType) != configuration.getStoreType())
    {
      return ZEPAPIResponse.fail("Bucket configuration " + configuration.getUuid() + " has store type '"
        + configuration.getStoreType() + "' not '" + storeType + "'");
    }
    // Builds the file system through createIgnoreCache with the configuration's own store type; a
    // false checkAvailability gives a fail response with the bucket name.
    if (!mS3FSFactory.createIgnoreCache(configuration, true, configuration.getStoreType()).getClient().checkAvailability())
    {
      return ZEPAPIResponse.fail("Unable to reach bucket " + configuration.getBucketName());
    }
    return ZEPAPIResponse.success("Connection to bucket " + configuration.getBucketName() + " ok");
  }
}
