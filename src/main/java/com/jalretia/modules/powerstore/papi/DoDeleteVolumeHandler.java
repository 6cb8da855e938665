/*
 * Handles an API request that deletes one storage volume, named by id or by name, on the local
 * server. handle runs requests one at a time through a shared lock, finds the volume, may remove
 * Drive previews stored on it, then picks a path from the store type derived from the volume's
 * root path. S3 and other non-local volumes go through deleteS3Volume or deleteVolume. These match
 * the volume to a configured store, refuse current or referenced volumes through checkVolumeEmpty
 * and isVolumeUsedByDrive, delete the volume, unregister it and drop its store entry from the
 * server config. When no configured store matches, or the volume is local, handle deletes it
 * through the volume manager directly.
 */
package com.jalretia.modules.powerstore.papi;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.UnableToDeleteCurrentVolumeError;
import com.jalretia.lib.Error.UnableToDeleteVolumeError;
import com.jalretia.lib.Error.UnableToDeleteVolumeInUseError;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveModule;
import com.jalretia.modules.drive.preview.DrivePreviewAccessor;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.services.DrivePreviewService;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.operations.DeleteDrivePreviewsOperation;
import com.jalretia.utils.ExceptionReceiver;

import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.VolumeServiceException;
import org.openzal.zal.exceptions.ZimbraException;

public class DoDeleteVolumeHandler extends ZEPAPIHandler
{
  private final VolumeManager mVolumeManager;
  /**
   * Resolved once in the constructor; every store lookup and config removal below targets this
   * server.
   */
  private final Server mLocalServer;
  private final StoreManager mStoreManager;
  /**
   * Fetched once from the config provider in the constructor, then used for both store lookups and
   * for the entry removals after a deletion.
   */
  private final ServerConfig mServerConfig;
  private final DatabaseAccessor mDatabaseAccessor;
  private final DriveStatements mDriveStatements;
  private final DriveModule mDriveModule;
  private final AttributeList mAttributeList;
  private final DrivePreviewAccessor mDrivePreviewAccessor;
  private final DriveStoreProvider mDriveStoreProvider;
  private final DrivePreviewService mDrivePreviewService;

  // allows only one volume deletion at a time
  private final ReentrantLock mOperationLock = new ReentrantLock();

  @Inject
  public DoDeleteVolumeHandler(
      final VolumeManager volumeManager,
      final Provisioning provisioning,
      final StoreManager storeManager,
      final ConfigProvider configProvider,
      final DatabaseAccessor databaseAccessor,
      final DriveStatements driveStatements,
      final DriveModule driveModule,
      final AttributeList attributeList,
      final DrivePreviewAccessor drivePreviewAccessor,
      final DriveStoreProvider driveStoreProvider,
      final DrivePreviewService drivePreviewService
      )
  {
    mVolumeManager = volumeManager;
    mLocalServer = provisioning.getLocalServer();
    mStoreManager = storeManager;
    mServerConfig = configProvider.getServerConfig();
    mDatabaseAccessor = databaseAccessor;
    mDriveStatements = driveStatements;
    mDriveModule = driveModule;
    mAttributeList = attributeList;
    mDrivePreviewAccessor = drivePreviewAccessor;
    mDriveStoreProvider = driveStoreProvider;
    mDrivePreviewService = drivePreviewService;
  }

  /**
   * Refuses deletion while anything still points at the volume, checking database references first
   * and Drive second. If the manager does not report the volume id as valid, both checks are
   * skipped and the method returns normally, so the caller goes on to delete.
   */
  private void checkVolumeEmpty(
      StoreVolume volume,
      boolean ignoreDrive
  )
      throws ZxError
  {
    if( !this.mVolumeManager.isValidVolume( volume.getId() ) )
    {
      return;
    }

    try
    {
      // The pair's key says whether the volume is referenced, and its value is appended to the
      // error text to show what uses it.
      Pair<Boolean, String> pair = this.mDatabaseAccessor.isVolumeReferenced( volume.getId() );
      if( pair.getKey() )
      {
        throw new UnableToDeleteVolumeInUseError(volume.getName() + " " + pair.getValue());
      }
      isVolumeUsedByDrive(volume, ignoreDrive);
    }
    catch( SQLException e )
    {
      // SQL failures are logged in full and rethrown as a GenericError that carries only the
      // message, so callers see a ZxError and not a checked SQLException.
      ZELog.powerstore.err(
          ZEUtils.exceptionToString(e)
      );

      throw new GenericError(e.getMessage());
    }
  }

  /*
   * With Drive enabled the volume must not be referenced by Drive; with Drive
   * disabled the references can't be checked, so deletion needs ignoreDrive.
   */
  private void isVolumeUsedByDrive(
      final StoreVolume volume,
      final boolean ignoreDrive
  )
      throws UnableToDeleteVolumeInUseError
  {
    // ignoreDrive only matters while Drive is off: with Drive on, a referenced volume is refused
    // even when ignoreDrive is true. With Drive off and ignoreDrive false, the error is thrown at
    // once without any reference lookup.
    if( ( this.mDriveModule.getSwitchProvider().getModuleSwitch().isOn() &&
            this.mDriveStatements.isVolumeReferenced(volume.getId()) )
            || ( !ignoreDrive && !this.mDriveModule.getSwitchProvider().getModuleSwitch().isOn() ) )
    {
      throw new UnableToDeleteVolumeInUseError( volume.getName() );
    }
  }

  /**
   * Deletes a volume whose name matches a configured store, ignoring case. Returns null when no
   * store matches, and handle then falls back to a plain volume-manager delete. Returns an error
   * response when the manager reports that the delete failed.
   */
  private ZEPAPIResponse deleteVolume(
      final StoreVolume volume,
      final boolean ignoreDrive
  )
      throws ZxError
  {
    for( final StoreDescriptor store : this.mServerConfig.getStores( this.mLocalServer) )
    {
      if( store.getVolumeName().equalsIgnoreCase( volume.getName() ) )
      {
        // Types 1, 2 and 10 are compared with the current message, secondary message and index
        // volumes, in that order, and a match is refused. Other types skip this check.
        switch(volume.getType())
        {
          case 1:
            final StoreVolume currentPrimaryVolume = this.mVolumeManager.getCurrentMessageVolume();
            if (currentPrimaryVolume != null && volume.getId().equals(currentPrimaryVolume.getId()))
            {
              throw new UnableToDeleteCurrentVolumeError(store.getVolumeName());
            }
            break;
          case 2:
            final StoreVolume currentSecondaryVolume = this.mVolumeManager.getCurrentSecondaryMessageVolume();
            if (currentSecondaryVolume != null && volume.getId().equals(currentSecondaryVolume.getId()))
            {
              throw new UnableToDeleteCurrentVolumeError(store.getVolumeName());
            }
            break;
          case 10:
            final StoreVolume currentIndexVolume = this.mVolumeManager.getCurrentIndex();
            if (currentIndexVolume != null && volume.getId().equals(currentIndexVolume.getId()))
            {
              throw new UnableToDeleteCurrentVolumeError(store.getVolumeName());
            }
            break;
          default:
            break;
        }

        // The checks run before delete, so an in-use volume is left intact. The store is
        // unregistered and its config entry removed only after delete reports success, which keeps
        // the config and the volume manager in step.
        this.checkVolumeEmpty( volume, ignoreDrive );
        if( !this.mVolumeManager.delete(volume.getId()) )
        {
          return encodeError( new UnableToDeleteVolumeError( volume.getName() ) );
        }
        this.mStoreManager.unregister( volume.getId() );
        // Removes the matched store's container from the local server's stores attribute.
        this.mServerConfig.removeElement(
            this.mLocalServer,
            mAttributeList.stores,
            store.getContainer()
        );
        final ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.json()
            .put("response", new JSONObject()
                .put("message", "Volume " + volume.getName() + " has been deleted.")
            );

        return resp.setOk();
      }
    }

    return null;
  }

  /**
   * Follows the same sequence as deleteVolume but matches against the S3 store list, and removes
   * the S3 descriptor itself from the s3Stores attribute. If no S3 store has the volume's name, it
   * delegates to deleteVolume, so the result can still be null.
   */
  private ZEPAPIResponse deleteS3Volume(
      final StoreVolume volume,
      final boolean ignoreDrive
  )
      throws ZxError
  {
    for( final S3StoreDescriptor s3Store : this.mServerConfig.getS3Stores( this.mLocalServer) )
    {
      if( s3Store.getName().equalsIgnoreCase( volume.getName() ) )
      {
        this.checkVolumeEmpty( volume, ignoreDrive );
        if( !this.mVolumeManager.delete(volume.getId()) )
        {
          return encodeError( new UnableToDeleteVolumeError( volume.getName() ) );
        }
        this.mStoreManager.unregister( volume.getId() );
        this.mServerConfig.removeElement(
            this.mLocalServer,
            mAttributeList.s3Stores,
            s3Store
        );
        final ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.json()
            .put("response", new JSONObject()
                .put("message", "Volume " + volume.getName() + " has been deleted.")
            );

        return resp.setOk();
      }
    }

    return deleteVolume( volume, ignoreDrive );
  }

  @Override
  public ZEPAPIResponse handle(
      final ZEPAPIContext context
  )
      throws ZxError, JSONException
  {
    try
    {
      // Waits up to ten seconds for a deletion already in progress. If the lock is not obtained,
      // no volume is touched and a not-ok response explains why. The finally below releases the
      // lock only on this acquired path, including when a ZxError propagates.
      if( this.mOperationLock.tryLock( 10L, TimeUnit.SECONDS ) )
      {
        try
        {
          StoreVolume vol;
          // volumeId takes precedence when both are given; volumeName is read only when no id is
          // present.
          final String volumeId = context.getParameter( "volumeId", null );
          final boolean ignoreDrive = context.getBoolean( "ignoreDrive", false );
          // Defaults when absent: Drive previews are deleted and Drive references are not ignored.
          final boolean deletePreviews = context.getBoolean( "deleteDrivePreviews", true );

          if (volumeId != null)
          {
            try
            {
              // Lookup by id reports a missing volume with a ZimbraException, while lookup by name
              // returns null; both become UnableToFindVolumeError.
              vol = this.mVolumeManager.getById(volumeId);
            }
            catch (final ZimbraException noVol)
            {
              throw new UnableToFindVolumeError(volumeId);
            }
          }
          else
          {
            final String volumeName = context.getParameter("volumeName");
            vol = this.mVolumeManager.getVolumeByName(volumeName);

            if (vol == null)
            {
              throw new UnableToFindVolumeError(volumeName);
            }
          }

          // Previews are removed before any in-use or current-volume check, so they are gone even
          // when the deletion below is refused. Errors gathered by the receiver surface through
          // throwsBlockingErrorIfNeeded before any volume is deleted.
          if( deletePreviews )
          {
            final ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
            new DeleteDrivePreviewsOperation(
                this.mVolumeManager,
                this.mDrivePreviewAccessor,
                this.mDrivePreviewService,
                this.mDriveStoreProvider,
                Collections.singleton(vol.getName())
            )
                .deletePreviews(false, exceptionReceiver );
            exceptionReceiver.throwsBlockingErrorIfNeeded();
          }

          // A LOCAL volume only gets the Drive check and then falls through to the direct delete
          // below, without the database and current-volume checks of deleteVolume. For S3 and
          // other types, a non-null response from the store-specific path ends the request, and
          // null means no configured store matched.
          switch(StoreType.fromRootPath(vol.getRootPath()))
          {
            case LOCAL:
              this.isVolumeUsedByDrive( vol, ignoreDrive );
              break;
            case S3:
              final ZEPAPIResponse zs3Resp = this.deleteS3Volume( vol, ignoreDrive );
              if (zs3Resp != null)
              {
                return zs3Resp;
              }
              break;
            default:
              final ZEPAPIResponse zesResp = this.deleteVolume( vol, ignoreDrive );
              if( zesResp != null )
              {
                return zesResp;
              }
              break;
          }

          ZELog.powerstore.info("Deleting " + vol.getName() + " from the server...");
          boolean succeded = false;
          try
          {
            // On the direct path a VolumeServiceException is logged and counted as a failed
            // delete, so the caller gets UnableToDeleteVolumeError instead of the exception.
            succeded = this.mVolumeManager.delete(vol.getId());
          }
          catch(VolumeServiceException ignored)
          {
            ZELog.powerstore.warn(
                ZEUtils.exceptionToString(
                    ignored
                )
            );
          }
          ZELog.powerstore.info(vol.getName() + " " + (!succeded ? "NOT" : "") + " deleted from the server.");
          if( !succeded )
          {
            return encodeError( new UnableToDeleteVolumeError( vol.getName() ) );
          }

          final ZEPAPIResponse resp = new ZEPAPIResponse();
          resp.json()
              .put("response", new JSONObject()
                  .put("message", "Volume " + vol.getName() + " has been deleted.")
              );

          return resp.setOk();
        }
        catch (final ZimbraException ex1)
        {
          // Platform errors raised anywhere in the locked section are encoded into the response
          // instead of propagating.
          return encodeException(ex1);
        }
        finally
        {
          this.mOperationLock.unlock();
        }
      }

      final ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.json()
          .put("response",  new JSONObject()
              .put( "message", "Impossible to delete volume, another volume deletion is running" )
          );
      return resp.setOk( false );
    }
    catch (final InterruptedException e)
    {
      // An interruption while waiting for the lock is encoded as an error response; the lock was
      // never held, so nothing is released.
      return encodeException(e);
    }
  }

  @Override
  public boolean needsModuleEnabled()
  {
    // Returns true, declaring that this handler requires its module to be enabled.
    return true;
  }
}
