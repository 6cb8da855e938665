/*
 * Delete-bucket subcommand that runs the shared AbstractDeleteBucket logic with label "S3" and
 * StoreType.S3.
 */
package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class DeleteS3Bucket extends AbstractDeleteBucket {

  public DeleteS3Bucket(DoDeleteBucket deleteBucket) {
    super(deleteBucket, "S3", StoreType.S3);
  }
}
