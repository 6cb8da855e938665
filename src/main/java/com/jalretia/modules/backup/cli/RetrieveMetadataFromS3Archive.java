/*
 * Defines the S3 variant of the command that retrieves backup metadata from an archive. The
 * constructor hands the parent retrieve command, StoreType.S3 and the label "S3" to
 * AbsRetrieveMetadataFromVolume. getSchema lists the arguments the command accepts.
 */
package com.jalretia.modules.backup.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxEmail;

public class RetrieveMetadataFromS3Archive extends AbsRetrieveMetadataFromVolume {

  public RetrieveMetadataFromS3Archive(RetrieveMetadataFromArchive retrieveMetadataFromArchive) {
    super(retrieveMetadataFromArchive, StoreType.S3, "S3");
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Only destination is required. Every other argument is optional: bucket, keys, region and URL
    // can be given directly, or an existing bucket configuration can be named by id. Some
    // command-line names differ from their paired second names, for example "prefix" pairs with
    // destinationPath and "threads" with numThreads. The threads default is passed as the string
    // "10".
    return new ZxCLIParameter[]{
        new ZxCLIParameter("destination", "destination", true, String.class),
        new ZxCLIParameter("bucket_name", "bucketName", false, String.class).setExample(
            "Amazon AWS bucket"),
        new ZxCLIParameter("access_key", "accessKey", false, String.class).setExample(
            "Service username"),
        new ZxCLIParameter("secret", "secret", false, String.class).setExample(
            "Service password"),
        new ZxCLIParameter("volume_prefix", "volumePrefix", false, String.class).setExample(
            "Prefix to the server id used in all objects keys (Volume configuration)"),
        new ZxCLIParameter("bucket_configuration_id", "bucketConfigurationId", false,
            String.class).setExample(
            "UUID for already existing S3 service credentials"
                + " (zxsuite config global get attribute s3BucketConfigurations)"),
        new ZxCLIParameter("region", "region", false, String.class).setExample(
            "Amazon AWS Region"),
        new ZxCLIParameter("url", "url", false, String.class).setExample(
            "S3 API compatible service url (ex: s3api.example.com)"),
        new ZxCLIParameter("prefix", "destinationPath", false, String.class).setExample(
            "Prefix added to blobs keys (Bucket configuration)"),
        new ZxCLIParameter("threads", "numThreads", false, Integer.class).setDefaultValue(
            String.valueOf(10)),
        new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail.class)
    };
  }
}
