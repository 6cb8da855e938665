/*
 * Delete-bucket subcommand marked hidden that runs the shared AbstractDeleteBucket logic with
 * label "MinIO" and StoreType.MINIO.
 */
package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class DeleteMinIOBucket extends AbstractDeleteBucket {

  @Override
  public boolean isHidden() {
    return true;
  }

  public DeleteMinIOBucket(DoDeleteBucket deleteBucket) {
    super(deleteBucket, "MinIO", StoreType.MINIO);
  }
}
