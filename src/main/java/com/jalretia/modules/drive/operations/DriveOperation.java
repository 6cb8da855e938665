package com.jalretia.modules.drive.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.exceptions.DriveError;

/**
 * One kind of drive request, as DriveOperationExecutor routes it by the request's "type". The
 * answer reaches the requester through the drive session, never as a return value.
 */
public interface DriveOperation {

  void execute(DriveUser driveUser, Container request, Optional<DriveRequestId> requestId)
      throws DriveError;
}
