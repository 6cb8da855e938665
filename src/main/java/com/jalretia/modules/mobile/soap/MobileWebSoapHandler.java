/*
 * Handles authenticated, non-admin SOAP requests that manage the mobile devices of the target
 * account: listing their status, remote wipe, removal, suspension and resumption. handleRequest
 * picks the operation by the request's node name. Each operation sets the response name first,
 * then works on the account's mailbox through DeviceDbManager and encodes the affected devices
 * into the response. Failures inside an operation are wrapped into GenericError and logged, while
 * ZimbraException from looking up the account is handed back through the exception container.
 */
package com.jalretia.modules.mobile.soap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.mechanism.as.engine.CacheAuthenticationMechanismFactory;
import com.jalretia.modules.mobile.services.MobileSoapService;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.modules.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.modules.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

@Singleton
public class MobileWebSoapHandler implements SoapHandler
{

  private final ChangesPublisher                    mChangesPublisher;
  private final Provisioning                        mProvisioning;
  private final MailboxManager                      mMailboxManager;
  private final DeviceDbManager                     mDeviceDbManager;
  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final ChangesCollector                    mChangesCollector;

  @Inject
  public MobileWebSoapHandler(
    final Provisioning provisioning,
    final DeviceDbManager deviceDbManager,
    final MailboxManager mailboxManager,
    final SyncStateStoreWriter syncStateStoreWriter,
    final CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
    final ChangesCollector changesCollector,
    final ChangesPublisher changesPublisher)
  {
    mChangesPublisher = changesPublisher;
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mChangesCollector = changesCollector;
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext context)
  {
    return false;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext context)
  {
    return true;
  }

  @Override
  public void handleRequest(
    ZimbraContext context,
    SoapResponse soapResponse,
    ZimbraExceptionContainer zimbraExceptionContainer)
  {
    try
    {
      // The account is resolved outside the inner try, so the catch for ZxError can log against
      // it; a ZimbraException here goes straight to the container.
      final Account account = mProvisioning.getAccountById(context.getTargetAccountId());
      try
      {
        final String requestedFunction = context.getNodeName();
        // The status request is checked before the device node is read, because it acts on all
        // devices and carries no device id.
        if( requestedFunction.equals( "GetDeviceStatusRequest" ) )
        {
          getDevicesStatus( soapResponse, account );
          return;
        }

        // A missing id falls back to the literal "???" rather than failing, and that value is then
        // passed to the chosen operation.
        final String deviceId = context.getSubNode( "device" ).getParameter( "id", "???" );

        if( requestedFunction.equals( "RemoteWipeRequest" ) )
        {
          remoteWipe( soapResponse, account, deviceId );
          return;
        }

        if( requestedFunction.equals( "RemoveDeviceRequest" ) )
        {
          removeDevice( soapResponse, account, deviceId );
          return;
        }

        if( requestedFunction.equals( "SuspendDeviceRequest" ) )
        {
          suspendDevice( soapResponse, account, deviceId );
          return;
        }

        // An unknown request name returns without writing anything to the response.
        if( !requestedFunction.equals( "ResumeDeviceRequest" ) )
        {
          return;
        }

        resumeDevice( soapResponse, account, deviceId );
      }
      catch (final ZxError e)
      {
        // ZxError is logged and swallowed, so the client gets whatever the response held before
        // the failure, such as only the response name.
        ZELog.mobile.err( account, ZEUtils.exceptionToString( e ) );
      }
    }
    catch (final ZimbraException ex)
    {
      // Only ZimbraException reaches the container; other runtime exceptions from the account
      // lookup propagate out of handleRequest.
      zimbraExceptionContainer.setException( ex );
    }
  }

  private void getDevicesStatus(final SoapResponse resp, final Account account) throws ZxError
  {
    resp.setQName( MobileSoapService.ZXMOBILE_STATUS_RESPONSE );
    try {
      final Mailbox mbox = mMailboxManager.getMailboxByAccount( account );
      // One device node is added per row; an account without devices gets a response holding only
      // its name.
      final List<DbDeviceInfo> devices = mDeviceDbManager.readDevicesInfo( mbox );
      for( DbDeviceInfo d : devices ) {
        encodeDevice( resp, d );
      }
    }
    catch (final Exception ex) {
      // Every failure, checked or not, becomes a GenericError with the original kept as its cause,
      // so handleRequest only has to catch ZxError.
      final ZxError newEx = new GenericError( ex.getMessage() );
      newEx.initCause( ex );
      throw newEx;
    }
  }

  /**
   * Writes one device child node; firstReqReceived is sent in whole seconds, e.g. 1,500,000
   * milliseconds becomes 1500.
   */
  private void encodeDevice(final SoapResponse resp, final DbDeviceInfo device)
  {
    final SoapResponse node = resp.createNode( "device" );
    node.setValue( "id", device.getDeviceId() );
    node.setValue( "type", device.getDeviceType() );
    node.setValue( "ua", device.getUserAgent() );
    node.setValue( "protocol", device.getEasVersion().toString() );
    node.setValue( "status", device.getStatus() );
    node.setValue( "provisionable", device.isProvisionable() );
    node.setValue( "recoveryPassword", device.getRecoveryPassword() );
    node.setValue( "firstReqReceived", TimeUnit.MILLISECONDS.toSeconds( ZEUtils.toEpochMillis( device.getFirstSeen() ) ));
  }

  /**
   * Removes every trace of the device. Sync state is reset and the database rows deleted first,
   * then the account's cached authentication is dropped and change tracking and publishing for
   * this account and device are stopped.
   */
  private void removeDevice(
    final SoapResponse resp, final Account account, final String deviceId) throws ZxError
  {
    resp.setQName( MobileSoapService.ZXMOBILE_REMOVE_RESPONSE );
    try
    {
      final Mailbox mbox = mMailboxManager.getMailboxByAccount( account );
      mSyncStateStoreWriter.resetDeviceState( mbox, new DeviceId( deviceId ));
      mDeviceDbManager.removeDevicesFromDB( mbox, deviceId );
      final ObserverKey observerKey = new ObserverKey(account.getId(), new DeviceId(deviceId));
      // Cached authentication is removed for the whole account, not just this device.
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication( account );
      mChangesCollector.untrack( observerKey );
      mChangesPublisher.abort( observerKey );
    }
    catch (final Exception ex)
    {
      final ZxError newEx = new GenericError( ex.getMessage() );
      newEx.initCause( ex );
      throw newEx;
    }
  }

  private void suspendDevice(
    final SoapResponse resp, final Account account, final String deviceId) throws ZxError
  {
    resp.setQName( MobileSoapService.ZXMOBILE_SUSPEND_RESPONSE );
    try
    {
      final Mailbox mbox = mMailboxManager.getMailboxByAccount( account );
      // Suspending writes status byte 2 and then drops the account's cached authentication.
      setDeviceStatus( mbox, deviceId, resp, (byte) 2 );
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication( account );
    }
    catch (final Exception ex)
    {
      final ZxError newEx = new GenericError( ex.getMessage() );
      newEx.initCause( ex );
      throw newEx;
    }
  }

  private void remoteWipe(
    final SoapResponse resp, final Account account, final String deviceId) throws ZxError
  {
    resp.setQName( MobileSoapService.ZXMOBILE_REMOTE_WIPE_RESPONSE );
    try
    {
      final Mailbox mbox = mMailboxManager.getMailboxByAccount( account );
      // Remote wipe writes status byte 3 and then aborts pending change publishing for this
      // device, keyed by the mailbox's account id.
      setDeviceStatus( mbox, deviceId, resp, (byte) 3 );
      mChangesPublisher.abort(new ObserverKey( mbox.getAccountId(), new DeviceId(deviceId)));
    }
    catch (final Exception ex)
    {
      final ZxError newEx = new GenericError( ex.getMessage() );
      newEx.initCause( ex );
      throw newEx;
    }
  }

  private void resumeDevice(
    final SoapResponse resp, final Account account, final String deviceId) throws ZxError
  {
    resp.setQName( MobileSoapService.ZXMOBILE_RESUME_RESPONSE );
    try {
      final Mailbox mbox = mMailboxManager.getMailboxByAccount( account );
      // Resuming writes status byte 1 and does not touch cached authentication or change tracking.
      setDeviceStatus( mbox, deviceId, resp, (byte) 1 );
    }
    catch (final Exception ex) {
      final ZxError newEx = new GenericError( ex.getMessage() );
      newEx.initCause( ex );
      throw newEx;
    }
  }

  /**
   * Writes the new status and then rereads the device so the response shows the stored values, not
   * the ones requested.
   */
  private void setDeviceStatus(
    final Mailbox mbox,
    final String deviceId,
    final SoapResponse resp,
    final byte deviceStatus) throws ZxError
  {
    try
    {
      mDeviceDbManager.setDeviceStatus(mbox, deviceId, deviceStatus);
      // Only the first matching record is encoded; when none matches, get(0) throws and the error
      // is wrapped into GenericError below.
      final DbDeviceInfo device = mDeviceDbManager.readDevicesInfo( mbox, deviceId ).get( 0 );
      encodeDevice( resp, device );
    }
    catch (final Exception ex)
    {
      final ZxError newEx = new GenericError( ex.getMessage() );
      newEx.initCause( ex );
      throw newEx;
    }
  }
}
