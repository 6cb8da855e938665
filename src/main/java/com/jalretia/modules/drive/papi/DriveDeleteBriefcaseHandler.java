/*
 * Deletes the briefcase items of target accounts through two entry points. handle, from the admin
 * API, builds a DriveDeleteBriefcaseOperation from the origin, the admin's name, the "target" set
 * and the options from buildOptions, and then queues it. It answers with the operation id and the
 * current server. execute, as a DriveOperation, walks the "target" list and calls deleteBriefcase
 * on each target's accessor right away, passing the request's "options" container unchanged.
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
import com.jalretia.modules.drive.operations.DriveDeleteBriefcaseOperation;
import com.jalretia.modules.drive.operations.DriveDeleteBriefcaseOperationFactory;
import com.jalretia.modules.drive.operations.DriveOperation;

/**
 * Deletes the briefcase items of accounts whose briefcase was imported to drive. From the admin
 * API it queues a DriveDeleteBriefcaseOperation; as a drive request it deletes at once.
 */
public class DriveDeleteBriefcaseHandler extends ZEPAPIHandler implements DriveOperation
{
  /**
   * The operation manager and factory serve handle, while the user factory and accessor provider
   * serve execute.
   */
  private final OperationManager                     mOperationManager;
  private final DriveDeleteBriefcaseOperationFactory mOperationFactory;
  private final DriveUserFactory                     mDriveUserFactory;
  private final DriveAccessorProvider                mDriveAccessorProvider;

  @Inject
  public DriveDeleteBriefcaseHandler(
      OperationManager operationManager,
      DriveDeleteBriefcaseOperationFactory operationFactory,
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
    DriveDeleteBriefcaseOperation operation = mOperationFactory.createOperation(
        context.getOrigin(),
        context.getAuthAccount().getName(),
        context.getSet( "target" ),
        buildOptions( context )
    );

    // The operation is only queued, so handle returns before any deletion runs; the caller follows
    // it by operation id.
    mOperationManager.queueOperation( operation );

    Container response = new ContainerImpl();
    response.putString( "operationId", operation.getOperationInfo().getId().toString() );
    // Names the server on which the operation was queued.
    response.putString( "server", ZEConfig.getCurrentServer() );

    return new ZEPAPIResponse().setOk().setResponse( new JSONObject( response ) );
  }

  @Override
  public void execute(DriveUser requester, Container request, Optional<DriveRequestId> requestId)
      throws DriveError
  {
    // Targets are handled in list order. A failure stops the loop, and targets already done stay
    // done.
    for ( String target : request.getListString( "target" ) )
    {
      // Each target can be an account id or an account name.
      DriveZimbraAccount targetAccount = mDriveUserFactory.createFromZimbraAccountIdOrName( target );
      DriveAccessor      driveAccessor  = mDriveAccessorProvider.get( targetAccount );

      // The options container is passed as the request gives it; buildOptions is not applied on
      // this path.
      driveAccessor.deleteBriefcase( requester, targetAccount, request.getContainer( "options" ), requestId );
    }
  }

  /**
   * Copies only "dryRun" and "notifications" into the options, each only when the parameter is
   * present, so an absent one is left out rather than given a default.
   */
  private Container buildOptions( ZEPAPIContext context )
      throws JSONException, KeyNotFoundError
  {
    Container options = new ContainerImpl();

    if(context.containsParameter( "dryRun" ))
    {
      options.putBoolean( "dryRun", context.getBoolean( "dryRun" ) );
    }

    if(context.containsParameter( "notifications" ))
    {
      options.putListString( "notifications", context.getSet( "notifications" ) );
    }

    return options;
  }
}
