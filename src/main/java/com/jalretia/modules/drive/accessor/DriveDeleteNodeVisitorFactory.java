package com.jalretia.modules.drive.accessor;

import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;

/**
 * Assisted-inject factory: the requester and the request id are passed per call, and all other
 * dependencies are injected.
 */
public interface DriveDeleteNodeVisitorFactory
{
  DriveDeleteNodeVisitor create(DriveUser requester, Optional<DriveRequestId> requestId);
}
