package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractUpdateBucket; all behaviour is inherited.
 */
public class UpdateCustomS3Bucket extends AbstractUpdateBucket {

  public UpdateCustomS3Bucket(DoUpdateBucket updateBucket) {
    super(updateBucket, "CustomS3", StoreType.CUSTOM_S3);
  }
}
