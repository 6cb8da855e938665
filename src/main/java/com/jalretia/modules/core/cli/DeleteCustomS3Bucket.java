/*
 * Delete-bucket subcommand that runs the shared AbstractDeleteBucket logic with label "CustomS3"
 * and StoreType.CUSTOM_S3.
 */
package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class DeleteCustomS3Bucket extends AbstractDeleteBucket {

  public DeleteCustomS3Bucket(DoDeleteBucket deleteBucket) {
    super(deleteBucket, "CustomS3", StoreType.CUSTOM_S3);
  }
}
