/*
 * Lists a folder's children for the requester. The node id is parsed, the owner's account goes
 * through the maintenance check, and the node's accessor returns a closeable iterator of child
 * containers, given the optional page size and offset and the sort keys. A Server requester gets
 * one View event per child. Any other requester gets a single ListResponse with the children split
 * four ways by node type and trashed flag. A finally block closes the iterator on each path,
 * including the early return and a thrown error.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveUserType;
import com.jalretia.modules.drive.DriveUtils;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the content of a folder, sorted as asked ("orderBy"), a page at a time when "size" and "offset" are given. The answer parts folders and files, live and trashed.
 */
public class DriveListOperation implements DriveOperation {

  private final DriveUserFactory      mDriveUserFactory;
  private final DriveObserverManager  mDriveObserverManager;
  private final DriveAccessorProvider mDriveAccessorProvider;

  @Inject
  public DriveListOperation(
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager driveObserverManager
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
    mDriveObserverManager = driveObserverManager;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    final DriveNodeId nodeId = DriveNodeId.fromString(request.getString("nodeId"), mDriveUserFactory);
    DriveUtils.isAccountInMaintenanceMode(nodeId.getOwner().getAccount());
    final DriveAccessor driveAccessor = mDriveAccessorProvider.get(nodeId);
    // Each of "size" and "offset" is empty when its key is absent, so a request with neither
    // passes two empties to list.
    final Optional<Integer> size = request.has("size") ? Optional.of(request.getInt("size")) : Optional.<Integer>empty();
    final Optional<Integer> offset = request.has("offset") ? Optional.of(request.getInt("offset")) : Optional.<Integer>empty();
    final List<SortBy> sort = new ArrayList<>();
    // With no "orderBy" the list is empty and no sort keys are passed. Otherwise each name is
    // turned into a SortBy by valueOf, in the order the request lists them.
    for (String order : request.optListString("orderBy", new ArrayList<String>())) {
      sort.add(SortBy.valueOf(order));
    }
    final CloseableIterator<Container> nodes = driveAccessor.list(driveUser, nodeId, size, offset, sort, requestId);
    try {
      if (driveUser.getType() == DriveUserType.Server) {
        // Another server reads the answer one packet a node.
        while (nodes.hasNext()) {
          mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, nodes.next(), DriveEventType.View);
        }
        // Returning here skips the grouped answer, but the finally block below still closes the
        // iterator.
        return;
      }
      final List<Container> folders = new ArrayList<>();
      final List<Container> deletedFolders = new ArrayList<>();
      final List<Container> files = new ArrayList<>();
      final List<Container> deletedFiles = new ArrayList<>();
      while (nodes.hasNext()) {
        final Container node = nodes.next();
        // A node without a "deleted" flag counts as live.
        final boolean deleted = node.optBoolean("deleted", false);
        // Only the File type goes to the file lists, and any other node type lands with the
        // folders. For example, a File node with deleted true goes to deletedFiles, and a folder
        // with no deleted flag goes to folders.
        if (DriveNodeType.File == DriveNodeType.fromString(node.getString("nodeType"))) {
          (deleted ? deletedFiles : files).add(node);
        } else {
          (deleted ? deletedFolders : folders).add(node);
        }
      }
      final Container response = new ContainerImpl();
      response.putString("type", "ListResponse");
      response.putString("nodeId", nodeId.getUuid());
      response.putString("ownerId", nodeId.getOwner().getUuid());
      response.putListContainer("folders", folders);
      response.putListContainer("deletedFolders", deletedFolders);
      response.putListContainer("files", files);
      response.putListContainer("deletedFiles", deletedFiles);
      mDriveObserverManager.fireEvent(Optional.of(nodeId), driveUser, requestId, response, DriveEventType.View);
    } finally {
      ZEUtils.closeQuietly(nodes);
    }
  }
}
