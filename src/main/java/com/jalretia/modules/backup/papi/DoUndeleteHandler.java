/*
 * Handles a public API request to undelete an account's items over an optional date range. It
 * checks the account name and domain, then looks up the account's mail host. If that host is this
 * server, it configures a ZEUndeleteOperation, queues it and replies with the operation id and a
 * monitor command. Otherwise it forwards the whole request to the owning server and returns that
 * server's reply. Each request builds a fresh operation from the injected collaborators held in
 * the final fields.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.InvalidAccountNameFormatError;
import com.jalretia.lib.Error.NoSuchDomainError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.operations.DriveItemsRestorer;
import com.jalretia.modules.backup.operations.ZEUndeleteOperation;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiverFactory;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.ZimbraException;

public class DoUndeleteHandler extends ZEPAPIHandler {

  private final Provisioning                         mProvisioning;
  private final MailboxManager                       mMailboxManager;
  private final StoreAccessorProvider                mStoreAccessorProvider;
  private final BlobMoverExceptionReceiverFactory    mExceptionReceiverFactory;
  private final ChatBackupHelper                     mChatBackupHelper;
  private final OperationManager                     mOperationManager;
  private final ActivityManager                      mActivityManager;
  private final GzipStreamWrapper                    mGzipStreamWrapper;
  private final ConfigAccessor                       mConfigAccessor;
  private final VolumeManager                        mVolumeManager;
  private final PublicAPIManager                     mPublicAPIManager;
  private final DriveBlobsMoverFactory               mDriveBlobsMoverFactory;
  private final DriveItemsRestorer                   mDriveItemsRestorer;
  private final DriveUserFactory                     mDriveUserFactory;
  private final DriveAccessorProvider                mDriveAccessorProvider;
  private final ServerConfig                         mServerConfig;
  private final HSMPolicyHandler                     mHsmPolicyHandler;
  private final BackupRealTime                       mBackupRealTime;
  private final DatabaseAccessor                     mDatabaseAccessor;
  private final ZimbraConnectionProvider        zimbraConnectionProvider;


  @Inject
  public DoUndeleteHandler(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      StoreAccessorProvider storeAccessorProvider,
      ChatBackupHelper chatBackupHelper,
      OperationManager operationManager,
      BlobMoverExceptionReceiverFactory exceptionReceiverFactory,
      ActivityManager activityManager,
      GzipStreamWrapper gzipStreamWrapper,
      ConfigAccessor configAccessor,
      VolumeManager volumeManager,
      PublicAPIManager publicAPIManager,
      DriveBlobsMoverFactory driveBlobsMoverFactory,
      DriveItemsRestorer driveItemsRestorer,
      DriveUserFactory driveUserFactory,
      DriveAccessorProvider driveAccessorProvider,
      ConfigProvider configProvider,
      HSMPolicyHandler hsmPolicyHandler,
      BackupRealTime backupRealTime,
      DatabaseAccessor databaseAccessor,
      ZimbraConnectionProvider zimbraConnectionProvider)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mExceptionReceiverFactory = exceptionReceiverFactory;
    mChatBackupHelper = chatBackupHelper;
    mOperationManager = operationManager;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
    mConfigAccessor = configAccessor;
    mVolumeManager = volumeManager;
    mPublicAPIManager = publicAPIManager;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mDriveItemsRestorer = driveItemsRestorer;
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    // Only the ServerConfig is kept from the ConfigProvider; handle uses it to get the backup path
    // and blobs volume for the local server.
    mServerConfig = configProvider.getServerConfig();
    mHsmPolicyHandler = hsmPolicyHandler;
    mBackupRealTime = backupRealTime;
    mDatabaseAccessor = databaseAccessor;
    this.zimbraConnectionProvider = zimbraConnectionProvider;
  }


  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {

    ZEPAPIResponse resp = new ZEPAPIResponse();

    // The operation is built before any validation, so a request that is rejected or proxied still
    // constructs one; it is simply never configured further or queued in those cases.
    ZEUndeleteOperation restOp = new ZEUndeleteOperation(
        mMailboxManager,
        mExceptionReceiverFactory.create(),
        context.getAuthAccount(),
        context.getOrigin(),
        mProvisioning,
        mStoreAccessorProvider,
        mChatBackupHelper,
        mConfigAccessor,
        mActivityManager,
        mGzipStreamWrapper,
        mVolumeManager,
        mDriveBlobsMoverFactory,
        mDriveItemsRestorer,
        mDriveUserFactory,
        mDriveAccessorProvider,
        mHsmPolicyHandler,
        mBackupRealTime,
        mDatabaseAccessor,
        mServerConfig,
        zimbraConnectionProvider);

    String accountName = context.getParameter("accountName");

    // A missing date falls back to the literal string "null", which the checks below treat like an
    // explicit "null" in any case, meaning the range is open on that side.
    String startDateStr =         context.getParameter("startDate", "null");
    String endDateStr =           context.getParameter("endDate", "null") ;
    Set<String> notificationMails      = context.getSet("notificationMails");

    // obeyHSM defaults to off and targetOriginalFolder defaults to on when the request omits them.
    boolean obeyHSM               = context.getBoolean("obeyHSM", false);
    boolean targetOriginalFolder  = context.getBoolean("targetOriginalFolder", true);

    //Accept dates in milliseconds
    Date startDate = null;
    StringBuilder sb = new StringBuilder();
    if( (startDateStr != null) &&
        (!startDateStr.equalsIgnoreCase("null")) )
    {
      // The value must be epoch milliseconds; a non-numeric value makes Long.parseLong throw
      // NumberFormatException, which nothing here catches, so it leaves handle before the account
      // is looked up.
      startDate = new Date(Long.parseLong(startDateStr));
      DateFormat df = DateUtils.createDateFormat();
      sb.append( df.format(startDate) );
    }
    else
    {
      sb.append("first available");
    }
    sb.append(" - ");

    Date endDate = null;
    if( (endDateStr != null) &&
        (!endDateStr.equalsIgnoreCase("null")) )
    {
      endDate = new Date(Long.parseLong(endDateStr));
      DateFormat df = DateUtils.createDateFormat();
      sb.append( df.format(endDate) );
    }
    else
    {
      sb.append("last available");
    }
    // The text joins the two halves with " - ", for example a given start and a missing end give
    // "<formatted start> - last available".
    restOp.setHumanDate(sb.toString());

    String domainName = null;
    String accountServer;

    try
    {
      int atIndex = accountName.indexOf('@');
      // Rejects a name with no '@' or with fewer than two characters after it: "a@b" has length 3
      // and atIndex 1, and 1 >= 1 rejects it, while "a@bc" (1 >= 2 false) passes on.
      if( (atIndex < 0)  || (atIndex >= accountName.length() - 2) )
      {
        return encodeError(resp, new InvalidAccountNameFormatError());
      }
      else
      {
        domainName = accountName.substring(atIndex+1);
        // Checking the domain before the account lets the NoSuchDomainException handler below
        // report the bad domain itself instead of a missing account.
        mProvisioning.assertDomainByName(domainName);

        Account account = mProvisioning.getAccountByName(accountName);
        if (account == null) {
          return encodeError(resp, new UnableToFindAccountError(accountName));
        }

        // The account's mail host decides below whether the undelete runs here or is proxied.
        accountServer = account.getAttr(ProvisioningImp.A_zimbraMailHost);
      }
    }
    catch(NoSuchDomainException e)
    {
      ZELog.backup.err("No such domain: " + domainName);
      return encodeError(resp, new NoSuchDomainError(domainName));
    }
    catch(ZimbraException ex)
    {
      // Any other provisioning failure is rethrown as UnknownException with the original exception
      // kept as its cause.
      ZxError newEx = new UnknownException();
      newEx.initCause(ex);
      throw newEx;
    }

    // accountServer is always assigned at this point, because every other path out of the try
    // block returns or throws.
    if( accountServer.equals(ZEConfig.getCurrentServer()) )
    {
      //Current server
      restOp.setAdditionalNotificationEmails(notificationMails);
      // Backup path and blobs volume are taken for the local server, which is correct only in this
      // branch, where the account lives here.
      restOp.setBackupPath( mServerConfig.getBackupPath(mProvisioning.getLocalServer()) );
      restOp.setBackupBlobsVolume( mServerConfig.getBackupBlobsVolume(mProvisioning.getLocalServer()) );
      restOp.setAccountName(accountName);
      restOp.setUndeleteStartDate(startDate);
      restOp.setUndeleteEndDate(endDate);
      restOp.setDate(null);
      restOp.setMustNotify(true);
      restOp.setObeyHSM(obeyHSM);
      restOp.setTargetOriginalFolder(targetOriginalFolder);
      restOp.setUserOperation(true);

      // The legacy operation is wrapped so the OperationManager can queue it as an Operation; the
      // reply is sent without waiting for it to run.
      Operation operation = new LegacyOperationProxy( restOp );

      mOperationManager.queueOperation(operation);

      JSONObject response = new JSONObject();
      // The same UUId is returned as operationId and embedded in monitorCommand, so the caller can
      // track the queued undelete on the server named in "server".
      response.put("operationId", restOp.getUUId().toString());
      response.put("server", ZEConfig.getCurrentServer());
      response.put("monitorCommand", "zxsuite backup monitor "+restOp.getUUId().toString());

      resp.json().put("response", response);
      resp.setOk();
    }
    else
    {
      //Proxy
      JSONObject info = mPublicAPIManager.proxyRequest(context, accountServer);
      resp.set( info );
    }

    return resp;
  }

}
