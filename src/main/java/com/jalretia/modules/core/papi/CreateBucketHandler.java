/*
 * Registers a new S3-style bucket configuration from request parameters. handle turns the
 * storeType parameter into a StoreType and checks the parameters that type needs. Only when every
 * check passes does it call createBucketConfiguration, which builds the configuration and adds it
 * through BucketManagementUtils. A failed parameter check returns a response that is not ok, with
 * an "error" message. An unreadable store type or an unlisted one throws instead.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.papi.BucketManagementUtils;

public class CreateBucketHandler extends ZEPAPIHandler
{
  private final BucketManagementUtils mBucketManagementUtils;

  @Inject
  public CreateBucketHandler(BucketManagementUtils bucketManagementUtils){
    mBucketManagementUtils = bucketManagementUtils;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException {

    StoreType type;
      // Any exception from reading or parsing the parameter is rethrown as
      // IllegalArgumentException quoting the raw value. The original exception is not attached as
      // the cause.
      try {
          type = StoreType.fromString(context.getParameter("storeType"));
      } catch (Exception e) {
          throw new IllegalArgumentException("Invalid StoreType value '" + context.getParameter("storeType") + "'");
      }

    switch (type) {
      // MINIO skips every parameter check, including the signature version check below, and goes
      // straight to createBucketConfiguration.
      case MINIO:
        break;
      case ALIBABA:
      case S3:
        // exactly one of 'region' and 'url' is required; then falls through to the signature check
        if (!context.containsParameter("region") && !context.containsParameter("url")) {
          final ZEPAPIResponse response = new ZEPAPIResponse();
          String errorMessage = "'url' or 'region' parameter must be specified";
          ZELog.powerstore.err(errorMessage);
          response.setOk(false).json()
              .put("error", errorMessage);
          return response;
        }
        if (context.containsParameter("region") && context.containsParameter("url")) {
          final ZEPAPIResponse response = new ZEPAPIResponse();
          String errorMessage = "Only 'url' or 'region' parameter must be specified";
          ZELog.powerstore.err(errorMessage);
          response.setOk(false).json()
              .put("error", errorMessage);
          return response;
        }
      // S3 and ALIBABA reach this point only after passing both region/url checks above.
      case SCALITY_S3:
      case EMC:
      case CLOUDIAN:
      case CEPH:
      case YANDEX:
      case CUSTOM_S3:
        // signatureVersion is optional. When present it must be V2 or V4, ignoring case: "v4"
        // passes and "V3" returns a failed response.
        if (context.containsParameter("signatureVersion")) {
          if (!context.getParameter("signatureVersion").equalsIgnoreCase("V2") &&
            !context.getParameter("signatureVersion").equalsIgnoreCase("V4")
              ) {
            String s = "Valid values of 'signature_version' are 'V2' & 'V4' (case insensitive)";
            ZELog.powerstore.err(s);
            return ZEPAPIResponse.fail(s);
          }
        }
        break;
      // Store types not listed above throw UnsupportedOperationException rather than returning a
      // failed response.
      default:
        throw new UnsupportedOperationException();
    }
    return createBucketConfiguration(context, type);
  }

  /**
   * Builds the configuration from the request parameters for the given store type, then adds it.
   * The UUID comparison below tells a new entry from a duplicate. Both outcomes return an ok
   * response and differ only in the message, so a caller can learn the UUID of an existing
   * duplicate only from the message text.
   */
  private ZEPAPIResponse createBucketConfiguration(ZEPAPIContext context, StoreType storeType) throws ZxError{
    S3BucketConfiguration s3BucketConfiguration = mBucketManagementUtils.buildS3Credentials(context, storeType);
    String uuid = mBucketManagementUtils.addConfiguration(s3BucketConfiguration); // the given configuration's UUID if it was added, otherwise the UUID of the existing one with the same credentials
    final ZEPAPIResponse response = new ZEPAPIResponse();
    if (s3BucketConfiguration.getUuid().equals(uuid)) {
      ZELog.powerstore.info("Bucket configuration '" + uuid + "' created");
      response.json()
        .put("response", new JSONObject().put("message", "Bucket configuration '" + uuid + "' created"));
    } else {
      ZELog.powerstore.info("Another bucket configuration with the same credentials is already present. UUID: " + uuid);
      response.json()
        .put(
          "response",
          new JSONObject().put("message",
            "Another bucket configuration with the same credentials is already present. UUID: " + uuid)
        );
    }
    return response.setOk();
  }
}
