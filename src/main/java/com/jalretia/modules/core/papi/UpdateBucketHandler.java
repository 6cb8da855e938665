/*
 * Parses storeType and looks up the stored configuration by bucketConfigurationId. It then checks
 * that the store types match and that any signatureVersion is V2 or V4, all before changing
 * anything. It merges the request parameters over the stored configuration's container and
 * rebuilds a configuration through BucketManagementUtils.buildS3Credentials. The stored value is
 * replaced by one that takes every field from the rebuilt one except the UUID, which comes from
 * the stored one, and the store type. Every failed check returns a failed response, except an
 * unparsable storeType, which throws.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.modules.powerstore.papi.BucketManagementUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Objects;

/**
 * Changes a bucket configuration, keeping its UUID: the fields given replace the stored ones, the
 * others stay. A region given drops the stored url, and a url the stored region. The store type
 * must be the configuration's own, and the result must be a valid configuration for it.
 */
public class UpdateBucketHandler extends ZEPAPIHandler
{
  /**
   * The only request fields merged; any other parameter is ignored. The UUID and store type are
   * not among them, so this handler cannot change them.
   */
  private static final String[] sFIELDS = {
    S3BucketConfiguration.ACCESS_KEY,
    S3BucketConfiguration.SECRET,
    S3BucketConfiguration.BUCKET_NAME,
    S3BucketConfiguration.DESTINATION_PATH,
    S3BucketConfiguration.URL,
    S3BucketConfiguration.REGION,
    S3BucketConfiguration.SIGNATURE_VERSION
  };

  private final BucketManagementUtils mBucketManagementUtils;

  @Inject
  public UpdateBucketHandler(BucketManagementUtils bucketManagementUtils)
  {
    mBucketManagementUtils = bucketManagementUtils;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    StoreType storeType;
    try {
      storeType = StoreType.fromString(context.getParameter("storeType"));
    } catch (Exception e) {
      // An unknown store type throws IllegalArgumentException quoting the raw value, rather than
      // returning a failed response.
      throw new IllegalArgumentException("Invalid StoreType value '" + context.getParameter("storeType") + "'");
    }

    String uuid = context.getParameter("bucketConfigurationId");
    // Null when no configuration has this uuid, which is answered with a failure.
    S3BucketConfiguration current = mBucketManagementUtils.retrieveByUuidConfigurationFromConfigOrNull(uuid);
    if (Objects.isNull(current)) {
      return ZEPAPIResponse.fail("No bucket configuration found associated with the uuid " + uuid);
    }
    if (storeType != current.getStoreType()) {
      return ZEPAPIResponse.fail("Bucket configuration with uuid " + uuid + " has store type '"
                                 + current.getStoreType().toString() + "' not '" + storeType.toString() + "'");
    }
    // Case is ignored, so "v4" passes; when the parameter is absent the check is skipped.
    if (context.containsParameter("signatureVersion")
        && !context.getParameter("signatureVersion").equalsIgnoreCase("V2")
        && !context.getParameter("signatureVersion").equalsIgnoreCase("V4")) {
      return ZEPAPIResponse.fail("Valid values of 'signature_version' are 'V2' & 'V4' (case insensitive)");
    }

    Container merged = current.toContainer();
    // Region and url exclude each other: sending a region drops the stored url, and sending a url
    // drops the stored region. Example: stored {url:U, region:R} and a request with region=R2
    // merge to {region:R2}. Sending both removes both stored values, then the loop below puts both
    // new ones back.
    if (context.containsParameter(S3BucketConfiguration.REGION)) {
      merged.remove(S3BucketConfiguration.URL);
    }
    if (context.containsParameter(S3BucketConfiguration.URL)) {
      merged.remove(S3BucketConfiguration.REGION);
    }
    for (String field : sFIELDS) {
      if (context.containsParameter(field)) {
        merged.putString(field, context.getParameter(field));
      }
    }

    // The stored configuration is replaced only after this build returns, so a build that throws
    // leaves it unchanged.
    S3BucketConfiguration built = mBucketManagementUtils.buildS3Credentials(merged, storeType);
    // Copies the rebuilt fields but keeps the stored UUID, so the update targets the same id
    // instead of adding one under a new id.
    S3BucketConfiguration updated = new S3BucketConfiguration(
      current.getUuid(),
      built.getAccessKey(),
      built.getSecret(),
      built.getBucketName(),
      built.getDestinationPath(),
      built.getProtocol(),
      built.getRegion(),
      built.getUrl(),
      storeType,
      built.getSignatureVersion()
    );
    mBucketManagementUtils.updateConfiguration(updated);

    ZELog.powerstore.info("Bucket configuration '" + uuid + "' updated");
    ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put("response", new JSONObject().put("message", "Bucket configuration '" + uuid + "' updated"));
    return response.setOk();
  }
}
