/*
 * Receives node events with an optional node, the recipients, the event payload, its type and the
 * optional originating request.
 */
package com.jalretia.modules.drive.server;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;

import java.util.Iterator;

public interface DriveObserver {

	void onNodeEvent(Optional<DriveNodeId> node, Iterator<DriveShareTarget> users, Container data, DriveEventType eventType, Optional<DriveRequestId> requestId);

}
