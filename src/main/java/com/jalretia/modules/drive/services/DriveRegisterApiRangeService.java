/*
 * Registers the drive API with the cluster's version service and publishes its endpoints under the
 * name ZxDrive. start registers the API and then the endpoints once. Whenever the version service
 * invokes the first callback, the endpoints are replaced with a builder made from the version
 * range at that moment. stop removes the API registration and then the endpoints.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.endpoints.EndpointsAggregator;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilder;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilderImpl;
import com.jalretia.modules.core.services.versions.ApiVersionService;
import com.jalretia.modules.core.services.versions.ServiceAlreadyDeployedException;
import com.jalretia.modules.core.services.versions.ServiceApiVersionRange;
import com.jalretia.modules.core.services.versions.ServiceDeletionException;
import com.jalretia.modules.core.services.versions.ServiceRegistrationException;
import com.jalretia.modules.core.versioning.APIService;
import com.jalretia.modules.drive.DriveUtils;

import org.openzal.zal.Provisioning;

/**
 * This is the service responsible for registering Drive
 * to the cluster.
 * Connects the api range and endpoints path used by Drive.
 */
public class DriveRegisterApiRangeService implements Service
{
  private       Provisioning                       mProvisioning;
  private       ApiVersionService                  mApiVersionService;
  private       EndpointsAggregator                mEndpointsAggregator;
  private       DriveOnVersionRangeInvalidListener mDriveOnVersionRangeInvalidListener;


  @Inject
  public DriveRegisterApiRangeService(
    Provisioning provisioning,
    ApiVersionService versionService,
    DriveOnVersionRangeInvalidListener driveOnVersionRangeInvalidListener,
    EndpointsAggregator endpointsAggregator
  )
  {
    this.mProvisioning = provisioning;
    this.mApiVersionService = versionService;
    this.mDriveOnVersionRangeInvalidListener = driveOnVersionRangeInvalidListener;
    this.mEndpointsAggregator = endpointsAggregator;
  }

  @Override
  public void start()
    throws ServiceStartException
  {
    try
    {
      ZELog.drive.info(
        "Registering Drive Api range, remember that if any older Drive module (API <= 7) is deployed " +
        "within the cluster, API version will be forced to 7" );
      // The first lambda unregisters and re-registers ZxDrive, so the name never holds two
      // registrations. The second callback does nothing, and the listener receives invalid-range
      // notices.
      mApiVersionService.registerService(
        APIService.DRIVE,
        10,
        7,
        ( __, ___ ) -> {
          mEndpointsAggregator.unregister( "ZxDrive" );
          mEndpointsAggregator.register( "ZxDrive", createEndpointBuilder() );
        },
        () -> {},
        mDriveOnVersionRangeInvalidListener );

      // If registerService throws ServiceAlreadyDeployedException, this line is skipped and start
      // does not register the endpoints.
      mEndpointsAggregator.register( "ZxDrive", createEndpointBuilder() );
    }
    catch( ClusterError | ServiceRegistrationException e )
    {
      // Cluster or registration failures abort the service start.
      throw new ServiceStartException( e.getMessage() );
    }
    catch( ServiceAlreadyDeployedException e )
    {
      ZELog.drive.warn( e.getMessage() );
    }
  }

  private EndpointsBuilder createEndpointBuilder()
  {
    // Each call asks DriveUtils for the version range again, so a rebuilt builder uses the range
    // valid at that time.
    ServiceApiVersionRange version = DriveUtils.assertDriveApiVersion( mProvisioning, mApiVersionService );
    return EndpointsBuilderImpl.create( ModuleName.DRIVE, getPath(), version );
  }

  private String getPath()
  {
    return "/drive";
  }

  @Override
  public void stop()
  {
    try
    {
      // Unregistration errors are only logged, so the endpoints below are still removed.
      mApiVersionService.unregisterService( APIService.DRIVE );
    }
    catch( ClusterError | ServiceDeletionException e )
    {
      ZELog.drive.err( e.getMessage() );
    }
    mEndpointsAggregator.unregister( "ZxDrive" );
  }
}
