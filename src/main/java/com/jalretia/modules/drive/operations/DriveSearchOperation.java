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
import com.jalretia.modules.drive.DriveUserType;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.accessor.RemoteDriveAccessor;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import com.jalretia.modules.drive.search.DriveSearchQueryFactory;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.services.DriveIndexService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Searches the nodes the requester can see, here and, when every filter allows it, on the other
 * servers of the cluster. Free text searches the index while the index service runs, and the
 * names otherwise. "offset" is either the sort values of the last node already shown, or a
 * number of nodes to skip.
 */
public class DriveSearchOperation implements DriveOperation {

  private final DriveObserverManager    mDriveObserverManager;
  private final DriveAccessorProvider   mDriveAccessorProvider;
  private final RemoteDriveAccessor     mRemoteDriveAccessor;
  private final DriveSearchQueryFactory mDriveSearchQueryFactory;
  private final DriveIndexService       mDriveIndexService;

  @Inject
  public DriveSearchOperation(
      final DriveAccessorProvider driveAccessorProvider,
      final RemoteDriveAccessor remoteDriveAccessor,
      final DriveSearchQueryFactory driveSearchQueryFactory,
      final DriveIndexService driveIndexService,
      final DriveObserverManager driveObserverManager
  ) {
    mDriveAccessorProvider = driveAccessorProvider;
    mRemoteDriveAccessor = remoteDriveAccessor;
    mDriveSearchQueryFactory = driveSearchQueryFactory;
    mDriveIndexService = driveIndexService;
    mDriveObserverManager = driveObserverManager;
  }

  @Override
  public void execute(
      final DriveUser driveUser,
      final Container request,
      final Optional<DriveRequestId> requestId
  ) throws DriveError {
    final int limit = request.optInt("limit", 100);
    Container offset = new ContainerImpl();
    int skip = 0;
    if (request.get("offset") instanceof Container) {
      offset = request.getContainer("offset");
    } else if (request.get("offset") instanceof Number) {
      skip = request.getInt("offset");
    }
    final DriveSearchQuery query = mDriveSearchQueryFactory.create(
        driveUser, request.getString("query"), offset, !mDriveIndexService.isServiceRunning()).parse();

    final List<Container> nodes = new ArrayList<>();
    collect(mDriveAccessorProvider.get(driveUser).search(driveUser, query, limit + skip, requestId), nodes);
    // A server asking for its own user searches only here; the asking server visits the others.
    if (driveUser.getType() != DriveUserType.Server && query.isRemote()) {
      collect(mRemoteDriveAccessor.search(driveUser, query, limit + skip, requestId), nodes);
    }
    // Each server answers in the query's sort order; the page is cut from their merged order.
    nodes.sort(order(query.getSort()));
    final List<Container> page = nodes.subList(Math.min(skip, nodes.size()), Math.min(skip + limit, nodes.size()));

    if (driveUser.getType() == DriveUserType.Server) {
      for (Container node : page) {
        mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, node, DriveEventType.View);
      }
    } else {
      final Container response = new ContainerImpl();
      response.putString("type", "SearchResponse");
      response.putString("query", request.getString("query"));
      response.putListContainer("nodes", page);
      mDriveObserverManager.fireEvent(Optional.<DriveNodeId>empty(), driveUser, requestId, response, DriveEventType.View);
    }
  }

  /**
   * The order of the search's ORDER BY over the nodes' values; a value a node lacks sorts lowest.
   */
  private static Comparator<Container> order(final List<SortBy> sorts) {
    Comparator<Container> order = (first, second) -> 0;
    for (SortBy sort : sorts) {
      switch (sort) {
        case nodeTypeAsc:
          order = order.thenComparing(node -> DriveNodeType.fromString(node.getString("nodeType")).toShort());
          break;
        case luceneScoreDesc:
          order = order.thenComparing(node -> node.optLong("score", -1), Comparator.reverseOrder());
          break;
        case dateDesc:
          order = order.thenComparing(node -> node.optLong("lastUpdate", -1), Comparator.reverseOrder());
          break;
        case sizeDesc:
          order = order.thenComparing(node -> node.optLong("size", -1), Comparator.reverseOrder());
          break;
        case nameAsc:
          order = order.thenComparing(node -> node.optString("name", ""));
          break;
        case nodeIdAsc:
          order = order.thenComparing(node -> node.optString("nodeId", ""));
          break;
      }
    }
    return order;
  }

  private static void collect(CloseableIterator<Container> results, List<Container> nodes) {
    try {
      while (results.hasNext()) {
        nodes.add(results.next());
      }
    } finally {
      ZEUtils.closeQuietly(results);
    }
  }
}
