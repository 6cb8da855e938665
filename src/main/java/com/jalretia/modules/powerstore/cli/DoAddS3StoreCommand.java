/*
 * Declares the addS3Store command of the powerstore module, which describes an S3-compatible store
 * through its parameter schema. Only name is required. The other fields either point to saved
 * credentials through bucketConfigurationId or give the connection details directly (region or
 * url, accessKey, secret, bucketName, protocol), as their help texts say.
 */
package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoAddS3StoreCommand extends ZxPowerstoreCommand {
  public DoAddS3StoreCommand(final PowerstoreCommand powerstoreCommand) {
    super(powerstoreCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Here setExample mostly holds a short description of the field rather than a sample value,
    // while protocol and useInfrequentAccess list their allowed values instead.
    // infrequentAccessThreshold is taken as a String although its text says the value is in bytes.
    // The trailing comma after the last entry is legal in a Java array initializer.
    return new ZxCLIParameter[] {
          new ZxCLIParameter("name", "name", true, String.class)
              .setExample("Name of the zimbra store"),
          new ZxCLIParameter("serverPrefix", "serverPrefix", false, String.class)
              .setExample("Prefix to the server id used in all objects keys"),
          new ZxCLIParameter("bucketConfigurationId", "bucketConfigurationId", false, String.class)
              .setExample(
                  "UUID for already existing S3 service credentials (zxsuite config global get attribute s3BucketConfigurations)"),
          new ZxCLIParameter("region", "region", false, String.class)
              .setExample("Amazon AWS Region"),
          new ZxCLIParameter("url", "url", false, String.class)
              .setExample("S3 API compatible service url (ex: s3api.example.com)"),
          new ZxCLIParameter("accessKey", "accessKey", false, String.class)
              .setExample("Service username"),
          new ZxCLIParameter("secret", "secret", false, String.class)
              .setExample("Service password"),
          new ZxCLIParameter("bucketName", "bucketName", false, String.class)
                          .setExample("Amazon AWS bucket"),
          new ZxCLIParameter("prefix", "prefix", false, String.class).setExample("Prefix added to blobs keys"),
          new ZxCLIParameter("protocol", "protocol", false, String.class)
                              .setExample("HTTP|HTTPS"),
          new ZxCLIParameter("useInfrequentAccess", "useInfrequentAccess", false, Boolean.class).setExample("true|false"),
          new ZxCLIParameter("infrequentAccessThreshold", "infrequentAccessThreshold", false, String.class).setExample("Bytes"),
        };
  }

  @Override
  public String getCommandName() {
    return "addS3Store";
  }

  @Override
  public String getDescription() {
    return "Add an S3 compatible store";
  }
}
