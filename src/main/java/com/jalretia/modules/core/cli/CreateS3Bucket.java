package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractCreateBucket; all behaviour is inherited.
 */
public class CreateS3Bucket extends AbstractCreateBucket {

  public CreateS3Bucket(DoCreateBucket createBucket) {
    super(createBucket, "S3", StoreType.S3);
  }
}
