/*
 * Declares how a DriveNodeId is built from an owner, a volume and a node type.
 */
package com.jalretia.modules.drive;

public interface DriveItemIdFactory {
    DriveNodeId create(String ownerId, String volumeId, int nodeType);
}
