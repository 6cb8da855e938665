package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractUpdateBucket; all behaviour is inherited.
 */
public class UpdateS3Bucket extends AbstractUpdateBucket {

  public UpdateS3Bucket(DoUpdateBucket updateBucket) {
    super(updateBucket, "S3", StoreType.S3);
  }
}
