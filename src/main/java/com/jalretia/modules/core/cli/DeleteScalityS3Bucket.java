/*
 * Delete-bucket subcommand that runs the shared AbstractDeleteBucket logic with label "EMC" and
 * StoreType.EMC.
 */
package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class DeleteScalityS3Bucket extends AbstractDeleteBucket {

  public DeleteScalityS3Bucket(DoDeleteBucket deleteBucket) {
    super(deleteBucket, "EMC", StoreType.EMC);
  }
}
