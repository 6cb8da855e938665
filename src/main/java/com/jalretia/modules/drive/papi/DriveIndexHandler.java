/*
 * Walks a node and, when it is a folder, every node below it, reporting each node except the one
 * named "ROOT" to the index service as new content. handle and execute both funnel into
 * executeInternal. handle parses "nodeId" to take the node's owner as the acting user and passes
 * all raw parameters as the request. execute uses the given user and sends the result through the
 * session manager. The walk is depth-first with one child listing per folder, each listing closed
 * once its children are done.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.accessor.SortBy;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.operations.DriveOperation;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveSessionManager;
import com.jalretia.modules.drive.services.DriveIndexService;

import java.util.Collections;

public class DriveIndexHandler extends ZEPAPIHandler implements DriveOperation
{

  private final DriveUserFactory         mUserFactory;
  private final DriveAccessorProvider    mAccessorProvider;
  private final DriveSessionManager      mSessionManager;
  private final DriveIndexService        mDriveIndexService;

  @Inject
  public DriveIndexHandler(
      DriveUserFactory userFactory,
      DriveAccessorProvider accessorProvider,
      DriveSessionManager sessionManager,
      DriveIndexService driveIndexService
  )
  {
    mUserFactory = userFactory;
    mAccessorProvider = accessorProvider;
    mSessionManager = sessionManager;
    mDriveIndexService = driveIndexService;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    // The acting user is the owner of the node, not the authenticated account.
    final DriveNodeId id = DriveNodeId.fromString( context.getParameter( "nodeId" ), mUserFactory );

    // executeInternal parses "nodeId" again from the same parameters to find the node and its
    // accessor.
    final Container response = this.executeInternal(
        id.getOwner(),
        ZEUtils.buildContainer( new JSONObject( context.getOriginalParameters() ) ) );

    resp.setResponse( new JSONObject( response ) );

    return resp;
  }

  @Override
  public void execute( DriveUser driveUser, Container request, Optional<DriveRequestId> requestId) throws DriveError
  {
    mSessionManager.send( driveUser, this.executeInternal( driveUser, request ), requestId );
  }

  private Container executeInternal( DriveUser driveUser, Container request )
      throws DriveError
  {

    final Container response = new ContainerImpl();
    // Each call, including the recursive ones, expects a full node id under "nodeId".
    final DriveNodeId id = DriveNodeId.fromString( request.getString("nodeId"), mUserFactory );

    DriveAccessor driveAccessor = mAccessorProvider.get( id );
    Container     info          = driveAccessor.info( driveUser, id, Optional.empty(), 7, Optional.empty() );

    // The root is not sent to the index service. Instead it is forced to Folder type so its
    // children are still walked.
    if( !info.getString( "name" ).equals( "ROOT" ) )
    {
      mDriveIndexService.onNodeEvent(
          Optional.of( id ),
          Collections.emptyIterator(),
          info,
          DriveEventType.NewContent,
          Optional.empty() );
    }
    else
    {
      // Overwriting nodeType means the switch below treats the root as a folder, whatever info
      // reported.
      info.putString( "nodeType", DriveNodeType.Folder.toString() );
    }

    // Only folders have a case. Any other node type was already indexed above and ends here.
    switch ( DriveNodeType.fromString( info.getString( "nodeType" ) ) )
    {
      case Folder:

        CloseableIterator<Container> childList = null;
        try
        {
          // Children come sorted by name descending, so siblings are visited in reverse name
          // order.
          childList = driveAccessor.list(
              driveUser,
              id,
              Optional.empty(),
              Optional.empty(),
              Collections.singletonList( SortBy.nameDesc ),
              Optional.empty()
          );

          while ( childList.hasNext() )
          {
            Container child = childList.next();
            // The child's id is rebuilt from its ownerId and nodeId and written back, because the
            // recursive call parses "nodeId" with the one-argument fromString.
            final DriveNodeId childId = DriveNodeId.fromString(
                child.getString( "ownerId" ), child.getString( "nodeId" ), mUserFactory );

            child.putString( "nodeId", childId.toString() );

            // Recursion depth follows folder nesting depth. The child's returned container is not
            // used.
            this.executeInternal( driveUser, child );
          }
        } finally
        {
          // Closes the listing even when a recursive call throws partway through the children.
          ZEUtils.closeQuietly( childList );
        }

        break;
    }

    return response;
  }
}
