package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractCreateBucket; all behaviour is inherited.
 */
public class CreateMinIOBucket extends AbstractCreateBucket {

  public CreateMinIOBucket(DoCreateBucket createBucket) {
    super(createBucket, "MinIO", StoreType.MINIO);
  }
}
