/*
 * Defines the MinIO variant of metadata retrieval, passing StoreType.MINIO and the label "MinIO"
 * to the shared base, and overrides isHidden to return true.
 */
package com.jalretia.modules.backup.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class RetrieveMetadataFromMinIOArchive extends AbsRetrieveMetadataFromVolume {

  public RetrieveMetadataFromMinIOArchive(RetrieveMetadataFromArchive retrieveMetadataFromArchive) {
    super(retrieveMetadataFromArchive, StoreType.MINIO, "MinIO");
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
