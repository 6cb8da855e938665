package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractCreateBucket; all behaviour is inherited.
 */
public class CreateScalityS3Bucket extends AbstractCreateBucket {

  public CreateScalityS3Bucket(DoCreateBucket createBucket) {
    super(createBucket, "ScalityS3", StoreType.SCALITY_S3);
  }
}
