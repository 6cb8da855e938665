package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractUpdateBucket; all behaviour is inherited.
 */
public class UpdateScalityS3Bucket extends AbstractUpdateBucket {

  public UpdateScalityS3Bucket(DoUpdateBucket updateBucket) {
    super(updateBucket, "ScalityS3", StoreType.SCALITY_S3);
  }
}
