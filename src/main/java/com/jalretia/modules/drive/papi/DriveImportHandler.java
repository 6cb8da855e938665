/*
 * Turns an import request into a queued operation and later runs that operation against each
 * target account. handle builds the operation from the caller's origin, the authenticated account
 * name, the "target" set and the options from buildOptions, queues it, and answers at once with
 * the operation id and the current server. execute receives the request with "target" and
 * "options" and asks each target's accessor to import its briefcase for the requester.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.operations.DriveImportOperation;
import com.jalretia.modules.drive.operations.DriveImportOperationFactory;
import com.jalretia.modules.drive.operations.DriveOperation;

public class DriveImportHandler extends ZEPAPIHandler implements DriveOperation
{

  private final OperationManager                mOperationManager;
  private final DriveImportOperationFactory     mOperationFactory;
  private final DriveUserFactory                mDriveUserFactory;
  private final DriveAccessorProvider           mDriveAccessorProvider;

  @Inject
  public DriveImportHandler(
      OperationManager operationManager,
      DriveImportOperationFactory operationFactory,
      DriveUserFactory driveUserFactory,
      DriveAccessorProvider driveAccessorProvider
  )
  {
    mOperationManager = operationManager;
    mOperationFactory = operationFactory;
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // The operation is built and queued before the reply exists, so the reply carries only the id
    // and server name; the caller follows the import by that id, not through this response.
    DriveImportOperation operation = mOperationFactory.createOperation(
        context.getOrigin(),
        context.getAuthAccount().getName(),
        context.getSet( "target" ),
        buildOptions( context )
    );

    mOperationManager.queueOperation( operation );

    Container response = new ContainerImpl();
    response.putString( "operationId", operation.getOperationInfo().getId().toString() );
    response.putString( "server", ZEConfig.getCurrentServer() );

    return new ZEPAPIResponse().setOk().setResponse( new JSONObject( response ) );
  }

  @Override
  public void execute(DriveUser requester, Container request, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    Container     response = new ContainerImpl();
    response.putString( "type", "FeedbackResponse" );

    // Targets are handled one after another with no catch, so a DriveError on one target stops the
    // loop and leaves the later targets untouched.
    for ( String target : request.getListString( "target" ) )
    {
      // A target may be given either as an account id or as an account name.
      DriveZimbraAccount targetAccount = mDriveUserFactory.createFromZimbraAccountIdOrName( target );
      // The accessor is picked per target account, so targets in one request can be served by
      // different accessors.
      DriveAccessor      driveAccessor  = mDriveAccessorProvider.get( targetAccount );

      // Every target receives the same "options" container that buildOptions produced when the
      // request was made.
      driveAccessor.importBriefcase( requester, targetAccount, request.getContainer( "options" ), requestId );
    }
  }

  /**
   * Builds the options in two groups. "deleteSources" and "itemRevisions" are always written,
   * defaulting to false and true. "dryRun", "override", "sendShareNotifications" and
   * "notifications" appear only when the caller sent them, so readers of the options must handle
   * their absence. Example: a request with only dryRun=true yields dryRun true, deleteSources
   * false, itemRevisions true.
   */
  private Container buildOptions( ZEPAPIContext context )
      throws JSONException, KeyNotFoundError
  {
    Container options = new ContainerImpl();

    if(context.containsParameter( "dryRun" ))
    {
      options.putBoolean( "dryRun", context.getBoolean( "dryRun" ) );
    }

    // NOT Using try get to force set of parameters
    options.putBoolean( "deleteSources", context.getBoolean( "deleteSources", false ) );

    if(context.containsParameter( "override" ))
    {
      options.putBoolean( "override", context.getBoolean( "override" ) );
    }

    options.putBoolean( "itemRevisions", context.getBoolean( "itemRevisions", true ) );

    if(context.containsParameter( "sendShareNotifications" ))
    {
      options.putBoolean( "sendShareNotifications", context.getBoolean( "sendShareNotifications" ) );
    }

    if(context.containsParameter( "notifications" ))
    {
      // The notification set is stored as a string list under the same key.
      options.putListString( "notifications", context.getSet( "notifications" ) );
    }

    return options;
  }
}
