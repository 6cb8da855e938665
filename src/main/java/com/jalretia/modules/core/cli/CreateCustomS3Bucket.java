package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractCreateBucket; all behaviour is inherited.
 */
public class CreateCustomS3Bucket extends AbstractCreateBucket {

  public CreateCustomS3Bucket(DoCreateBucket createBucket) {
    super(createBucket, "CustomS3", StoreType.CUSTOM_S3);
  }
}
