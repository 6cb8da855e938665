package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Passes only a label and a store type to AbstractUpdateBucket; all behaviour is inherited.
 */
public class UpdateMinIOBucket extends AbstractUpdateBucket {

  public UpdateMinIOBucket(DoUpdateBucket updateBucket) {
    super(updateBucket, "MinIO", StoreType.MINIO);
  }
}
