/*
 * Delete-bucket subcommand that runs the shared AbstractDeleteBucket logic with label "ScalityS3"
 * and StoreType.SCALITY_S3.
 */
package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class DeleteEMCBucket extends AbstractDeleteBucket {

  public DeleteEMCBucket(DoDeleteBucket deleteBucket) {
    super(deleteBucket, "ScalityS3", StoreType.SCALITY_S3);
  }
}
