/*
 * Delete-bucket subcommand that runs the shared AbstractDeleteBucket logic with label "Cloudian"
 * and StoreType.CLOUDIAN.
 */
package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class DeleteCloudianBucket extends AbstractDeleteBucket {

  public DeleteCloudianBucket(DoDeleteBucket deleteBucket) {
    super(deleteBucket, "Cloudian", StoreType.CLOUDIAN);
  }
}
