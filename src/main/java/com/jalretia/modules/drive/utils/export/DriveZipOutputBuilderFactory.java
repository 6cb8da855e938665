/*
 * Assisted-inject factory that builds a zip builder for a given user and node id.
 */
package com.jalretia.modules.drive.utils.export;

import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;

public interface DriveZipOutputBuilderFactory {
  DriveZipOutputBuilder createZipOutputBuilder(
      DriveUser user,
      DriveNodeId id
  );
}
