/*
 * Delete-bucket subcommand that runs the shared AbstractDeleteBucket logic with label "Ceph" and
 * StoreType.CEPH.
 */
package com.jalretia.modules.core.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;

public class DeleteCephBucket extends AbstractDeleteBucket {

  public DeleteCephBucket(DoDeleteBucket deleteBucket) {
    super(deleteBucket, "Ceph", StoreType.CEPH);
  }
}
