/*
 * Declares the drive module's access-control operations. It covers permission checks of a share
 * target on a node, reading, setting and revoking a target's rights, creating, reading and
 * removing anonymous links, and listing the targets, servers and local users tied to shares. Every
 * node-level method reports failures as DriveError, while the two involved-* queries declare no
 * checked exception.
 */
package com.jalretia.modules.drive.server;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.exceptions.DriveError;

import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Server;

public interface DriveAclManager
{
  /**
   * True only when the target holds all of read, write, share and delete, or when the target
   * bypasses ACLs.
   */
  boolean hasAllRights(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  boolean canRead(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  boolean canDelete(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  boolean canWrite(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  boolean canShare(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  Iterator<DriveShareTarget> getInterestedUsersRecursive(DriveNodeId driveNodeId) throws DriveError;

  Iterator<Container> getSharedChildrenNodesAndSelf(DriveNodeId driveNodeId) throws DriveError;

  Iterator<Container> getSharedWith(DriveNodeId driveNodeId) throws DriveError;

  void setAcl(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId, DriveACL driveACL, Optional<Long> expireDate) throws DriveError;

  DriveACL getAcl(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  /**
   * Same lookup as getAcl, except that the implementation passes true as the final flag to the
   * rights query.
   */
  DriveACL getAclDirect(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  void revokeAcl(DriveShareTarget driveShareTarget, DriveNodeId driveNodeId) throws DriveError;

  void setLink(DriveNodeId driveNodeId, DriveAnonymousUser target, boolean isPublic, Optional<String> password, Optional<Long> linkExpireDate) throws DriveError;

  /**
   * Two lookups of the same link record, one keyed by the anonymous link user and one by the node
   * the link exposes.
   */
  Container getLink(DriveAnonymousUser linkId) throws DriveError;

  Container getLink(DriveNodeId nodeId) throws DriveError;

  void removeLink(DriveNodeId nodeId, DriveAnonymousUser driveAnonymousUser) throws DriveError;

  /**
   * Returns the servers that host the owners of nodes shared with this target or with any of its
   * inherited uuids.
   */
  Set<Server> getInvolvedServers(DriveShareTarget self);

  Set<DriveUser> getLocalInvolvedUsers(DriveUser driveUser);
}
