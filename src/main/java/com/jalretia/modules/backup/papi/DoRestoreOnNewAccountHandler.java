/*
 * Handles a public API request that restores a backed-up account into a new account that does not
 * exist yet. It checks the destination address, the domain account limit and that no account or
 * distribution list already uses that name. It then finds the source account in the local backup,
 * by email address or by id, and checks that the backup has state for the requested date. If a
 * cluster member other than this one holds the source, the whole request is proxied to the first
 * server that reports it. Otherwise it configures a restore operation, queues it and returns the
 * operation id for monitoring.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.AccountAlreadyExistsOnDomainError;
import com.jalretia.lib.Error.AccountLimitReachedOnCOSError;
import com.jalretia.lib.Error.AccountLimitReachedOnDomainError;
import com.jalretia.lib.Error.InvalidAccountNameFormatError;
import com.jalretia.lib.Error.InvalidResponseServerError;
import com.jalretia.lib.Error.NoSuchDomainError;
import com.jalretia.lib.Error.UnableToFindAccountOnDateError;
import com.jalretia.lib.Error.UnableToFindStateInDate;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkAuthenticator;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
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
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ConfigDumpRestorer;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.analytics.RestoreOnNewAnalytics;
import com.jalretia.modules.backup.operations.AuthCredentialsRestorer;
import com.jalretia.modules.backup.operations.AuthOtpsRestorer;
import com.jalretia.modules.backup.operations.DriveItemsRestorer;
import com.jalretia.modules.backup.operations.ZERestoreOnNewOperation;
import com.jalretia.modules.backup.operations.scan.AccountScanOperationFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiverFactory;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.utils.CosAccountCounter;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.DomainAccountCounter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Holds only final references to collaborators; each handle call builds its own restore operation,
 * so no per-request data is kept on the handler.
 */
public class DoRestoreOnNewAccountHandler extends ZEPAPIHandler
{
  private final Provisioning                         mProvisioning;
  private final StoreAccessorProvider                mStoreAccessorProvider;
  private final MailboxManager                       mMailboxManager;
  private final ChatBackupHelper                     mChatBackupHelper;
  private final ConfigAccessor                       mConfigAccessor;
  private final OperationManager                     mOperationManager;
  private final BlobMoverExceptionReceiverFactory    mExceptionReceiverFactory;
  private final ActivityManager                      mActivityManager;
  private final GzipStreamWrapper                    mGzipStreamWrapper;
  private final VolumeManager                        mVolumeManager;
  private final PublicAPIManager                     mPublicAPIManager;
  /**
   * Not injected: the constructor builds it from the link authenticator and provisioning, and it
   * is used only to send the hasAccount query to other cluster servers.
   */
  private final ZEClientHelper                       mClientHelper;
  private final DriveBlobsMoverFactory               mDriveBlobsMoverFactory;
  private final DriveItemsRestorer                   mDriveItemsRestorer;
  /**
   * Taken once from the config provider in the constructor; it supplies the local server's backup
   * path and blobs volume when the operation is configured.
   */
  private final ServerConfig                         mServerConfig;
  private final BackupRealTime                       mBackupRealTime;
  private final HSMPolicyHandler                     mHsmPolicyHandler;
  private final DatabaseAccessor                     mDatabaseAccessor;
  private final AuthCredentialsRestorer              mAuthCredentialsRestorer;
  private final ZimbraConnectionProvider             zimbraConnectionProvider;
  private final ConfigDumpRestorer                   configDumpRestorer;
  private final RestoreOnNewAnalytics                analytics;
  private final AuthOtpsRestorer                     mAuthOtpsRestorer;

  /**
   * Keeps the injected collaborators so each request can pass them on to a new restore operation.
   */
  @Inject
  public DoRestoreOnNewAccountHandler(
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    MailboxManager mailboxManager,
    ChatBackupHelper chatBackupHelper,
    ConfigAccessor configAccessor,
    ReportManager reportManager,
    OperationManager operationManager,
    AccountScanOperationFactory accountScanOperationFactory,
    BlobMoverExceptionReceiverFactory exceptionReceiverFactory,
    ActivityManager activityManager,
    GzipStreamWrapper gzipStreamWrapper,
    VolumeManager volumeManager,
    PublicAPIManager publicAPIManager,
    ZELinkAuthenticator zeLinkAuthenticator,
    DriveBlobsMoverFactory driveBlobsMoverFactory,
    DriveStoreProvider driveStoreProvider,
    DriveItemsRestorer driveItemsRestorer,
    ConfigProvider configProvider,
    BackupRealTime backupRealTime,
    HSMPolicyHandler hsmPolicyHandler,
    DatabaseAccessor databaseAccessor,
    FSFactory fsFactory,
    AuthCredentialsRestorer authCredentialsRestorer,
    AuthOtpsRestorer authOtpsRestorer,
    ZimbraConnectionProvider zimbraConnectionProvider,
    ConfigDumpRestorer configDumpRestorer,
    RestoreOnNewAnalytics analytics
  )
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mExceptionReceiverFactory = exceptionReceiverFactory;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
    mVolumeManager = volumeManager;
    mPublicAPIManager = publicAPIManager;
    mClientHelper = new ZEClientHelper(zeLinkAuthenticator, mProvisioning);
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mDriveItemsRestorer = driveItemsRestorer;
    mServerConfig = configProvider.getServerConfig();
    mBackupRealTime = backupRealTime;
    mHsmPolicyHandler = hsmPolicyHandler;
    mDatabaseAccessor = databaseAccessor;
    mAuthCredentialsRestorer = authCredentialsRestorer;
    mAuthOtpsRestorer = authOtpsRestorer;
    this.zimbraConnectionProvider = zimbraConnectionProvider;
    this.configDumpRestorer = configDumpRestorer;
    this.analytics = analytics;
  }

  /**
   * Returns an error response, a reply proxied from another server, or an OK response carrying the
   * queued operation's id. All checks run before anything is queued, so a rejected request leaves
   * no operation behind.
   */
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Built first so its human-readable date can be set while the request is parsed and reused in
    // not-found errors; it is queued only at the end, after every check passes.
    ZERestoreOnNewOperation restOp = new ZERestoreOnNewOperation(
      context.getAuthAccount(),
      context.getOrigin(),
      mProvisioning,
      mMailboxManager,
      mStoreAccessorProvider,
      mExceptionReceiverFactory.create(),
      mChatBackupHelper,
      mActivityManager,
      mGzipStreamWrapper,
      mConfigAccessor,
      mVolumeManager,
      mDriveBlobsMoverFactory,
      mDriveItemsRestorer,
      mBackupRealTime,
      mHsmPolicyHandler,
      mDatabaseAccessor,
      mServerConfig,
      mAuthCredentialsRestorer,
      mAuthOtpsRestorer,
      zimbraConnectionProvider,
      configDumpRestorer,
      analytics
    );

    String        srcAccountName   = context.getParameter("srcAccountName");
    final String  dstAccountName   = context.getParameter("dstAccountName");
    // Optional. When given it must be epoch milliseconds, because Long.parseLong below throws
    // NumberFormatException for anything else, and that exception escapes handle.
    final String  dateStr          = context.getParameter("date", null);
    final Boolean hideInGal        = context.getBoolean("hideInGAL", false);
    final boolean obeyHSM          = context.getBoolean("obeyHSM", false);
    final boolean restoreChatBuddies = context.getBoolean("restoreChatBuddies", false);
    final Set<String> notificationMails = context.getSet("notificationMails");
    // Unlike the other flags, datasource restore is on unless the request turns it off.
    final Boolean restoreDatasource = context.getBoolean("restoreDatasource", true);

    Date date = null;

    DateFormat df = DateUtils.createDateFormat();
    if (dateStr != null)
    {
      date = new Date(Long.parseLong(dateStr));
      restOp.setHumanDate(df.format(date));
    }
    else
    {
      restOp.setHumanDate("last available");
    }

    Domain domain = null;
    String domainName = null;
    try {
      // Only the first '@' counts, and the second condition needs at least two characters after
      // it. For example, "a@b" (length 3, index 1, 1 >= 1) is rejected, while "a@bc" (1 >= 2 is
      // false) passes.
      int atIndex = dstAccountName.indexOf('@');

      if (atIndex < 0 || atIndex >= dstAccountName.length() - 2)
      {
        return encodeError(resp, new InvalidAccountNameFormatError());
      }
      domainName = dstAccountName.substring(atIndex + 1);
      // A NoSuchDomainException raised in this block becomes a NoSuchDomainError in the first
      // catch, which also logs the domain name parsed above.
      domain = mProvisioning.assertDomainByName(domainName);
      DomainAccountCounter accountCounter = new DomainAccountCounter(domain, mProvisioning);
      int maxAccountsOnDomain = accountCounter.getMaxAccountsOnDomain();
      long accountsOnDomain = accountCounter.getAccountsOnDomain();
      // A negative maximum skips the check, so it means no limit. Otherwise the domain is full
      // once the count reaches the maximum: a maximum of 10 with 10 accounts is rejected.
      if (maxAccountsOnDomain >= 0 && accountsOnDomain >= maxAccountsOnDomain)
      {
        return encodeError(resp, new AccountLimitReachedOnDomainError(domainName, maxAccountsOnDomain));
      }
      Account dstAccount = mProvisioning.getAccountByName(dstAccountName);
      // Both lookups run before either check, so a name taken by an account or by a distribution
      // list is rejected. For an account, the error names that account's own domain.
      boolean dstIsList = mProvisioning.getDistributionListByName(dstAccountName) != null;
      if (dstAccount != null) {
        return encodeError(resp, new AccountAlreadyExistsOnDomainError(dstAccountName, dstAccount.getDomainName()));
      }
      if (dstIsList) {
        return encodeError(resp, new AccountAlreadyExistsOnDomainError(dstAccountName, domainName));
      }
    }
    catch (NoSuchDomainException noDomain)
    {
      ZELog.backup.err("No such domain: " + domainName);
      return encodeError(resp, new NoSuchDomainError(domainName));
    }
    catch (ZimbraException ex)
    {
      // Other failures in the block are only logged and processing continues. If the lookup did
      // not finish, domain stays null, and that skips the COS limit check further down.
      ZELog.backup.err(ZEUtils.exceptionToString(ex));
    }
    catch (Exception ex)
    {
      ZELog.backup.err(ZEUtils.exceptionToString(ex));
    }



    ZEBAccount bAccount;

    // A source given as an email address is looked up by name at the requested date; any other
    // value is treated as an account id.
    if( ZEUtils.validateEmail( srcAccountName ) )
    {
      bAccount = BackupModule.getResourceManager().getBAccountFromName( srcAccountName, date );

      // With a single server there is nowhere else to look, so a miss ends here. On a cluster, a
      // null account falls through to the remote search below.
      if( Objects.isNull( bAccount ) && mConfigAccessor.getServerList().length == 1 )
      {
        return resp.setOk( false ).setMessage( String.format( "The source address %s cannot be matched (or resolved) to an available account in the backup path for selected date", srcAccountName ) );
      }
    }
    else
    {
      bAccount = BackupModule.getResourceManager().getBAccountFromId( srcAccountName );

      if( !bAccount.verifyIfAccountExistsInBackupPath() )
      {
        return resp.setOk( false ).setMessage( String.format( "The source account %s was not found in the backup path", srcAccountName ) );
      }
      // The id form is replaced by the backed-up mail name, so later error messages and the remote
      // query use an address.
      srcAccountName = bAccount.getMailName();
    }

    // After setDate, hasState reports whether the backup holds state for that date. The error
    // gives both the requested date and the account's first backed-up date.
    if (Objects.nonNull(date) && bAccount != null)
    {
      bAccount.setDate(date);
      if (!bAccount.hasState())
      {
        return encodeException(resp, new UnableToFindStateInDate(df.format(date), df.format(bAccount.getFirstDate())));
      }
    }

    // The COS limit applies only to local restores, and only when both the source account and the
    // destination domain were resolved.
    if (!restOp.isExternalRestore()) {
      if (bAccount != null && domain != null) {
        String cosId = bAccount.getAttribute(ProvisioningImp.A_zimbraCOSId);
        // COS id fallback order: first the source account's backed-up COS, then the destination
        // domain's default, then the fixed id below.
        if (cosId == null) {
          cosId = domain.getDomainDefaultCOSId();
        }
        if (cosId == null) {
          cosId = "e00428a1-0c00-11d9-836a-000d93afea2a"; // default COS id
        }
        Cos cos = mProvisioning.getCosById(cosId);
        // An id that matches no COS skips the limit check instead of failing. The same rule as for
        // the domain applies: a negative maximum means no limit.
        if (cos != null) {
          CosAccountCounter cosAccountCounter = new CosAccountCounter(mProvisioning, cos);
          long accountsOnCos = cosAccountCounter.getAccountsOnCos(domain);
          long maxAccountsOnCos = cosAccountCounter.getMaxAccountsOnCos(domain);
          ZELog.backup.debug(accountsOnCos + " / " + maxAccountsOnCos);
          if (maxAccountsOnCos >= 0 && accountsOnCos >= maxAccountsOnCos) {
            return encodeError(resp, new AccountLimitReachedOnCOSError(cos.getName(), domain.getName(), accountsOnCos));
          }
        }
      }
    }

    if( mConfigAccessor.getServerList().length != 1 && bAccount == null )
    {
      //There is more than one server on cluster!
      //So, if this server doesn't have the account we have to check
      //other servers on cluster...
      String currentServer = mConfigAccessor.getCurrentServer();

      // The query carries the raw date parameter, which may be null, and the resolved source name,
      // so remote servers check the same account and date.
      JSONObject request = new JSONObject();
      request.put("module", "ZxBackup");
      request.put("action", "hasAccount");
      request.put("date", dateStr);
      request.put("accountName", srcAccountName);

      boolean found = false;
      String targetServer = null;
      for( String server : mConfigAccessor.getServerList() )
      {
        // This server is skipped because the local lookup has already missed.
        if( !(server.equals(currentServer)) )
        {
          ZELinkStream stream = mClientHelper.sendRequestTo( request, server );
          try
          {
            JSONObject info = stream.getJSON();
            // The first server that reports the account wins and ends the loop. A server that
            // answers not-ok has its error and exception copied into this response and also ends
            // the loop, leaving found false.
            if( info.optBoolean("ok", false) )
            {
              if( info.getJSONObject("response").getBoolean("accountFound") )
              {
                found = true;
                targetServer = server;
                break;
              }
            }
            else
            {
              String error = info.optString("error", null);
              String exception = info.optString("exception", null);
              resp.json().put("error", error);
              resp.json().put("exception", exception);
              resp.json().put("ok", false);
              break;
            }
          }
          catch( JSONException ex )
          {
            // A reply that cannot be read as JSON aborts the whole request with an error naming
            // that server; the finally block still closes the stream.
            ZxError newEx = new InvalidResponseServerError(server);
            newEx.initCause(ex);
            throw newEx;
          }
          finally
          {
            stream.close();
          }
        }
      }

      if( found )
      {
        // The original request goes to the server holding the account, and its reply becomes this
        // response; nothing is queued locally.
        JSONObject info = mPublicAPIManager.proxyRequest(context, targetServer);
        resp.set(info);
      }
      else
      {
        // Reached when no server reported the account, including after a not-ok reply. The error
        // shows the date as formatted earlier, or "last available".
        return encodeError(resp, new UnableToFindAccountOnDateError(srcAccountName, restOp.getHumanDate()));
      }
    }
    else
    {
      if( bAccount == null )
      {
        // Checks that a source account exists on the local path before the operation is
        // configured.
        return encodeError(resp, new UnableToFindAccountOnDateError(srcAccountName, restOp.getHumanDate()));
      }

      // Backup path and blobs volume come from the local server's config, because the source was
      // found in this server's backup.
      restOp.setBackupPath(mServerConfig.getBackupPath(mProvisioning.getLocalServer()));
      restOp.setBackupBlobsVolume(mServerConfig.getBackupBlobsVolume(mProvisioning.getLocalServer()));
      restOp.setSrcAccountId(bAccount.getZimbraId());
      restOp.setSrcAccountName( srcAccountName );
      restOp.setDstAccountName(dstAccountName);
      restOp.setHideInGAL(hideInGal);
      restOp.setDate(date);
      restOp.addAdditionalNotificationEmail(notificationMails);
      // Notification is always on; the addresses from notificationMails are added as extra
      // recipients.
      restOp.setMustNotify(true);
      restOp.setRestoreChatBuddies(restoreChatBuddies);
      restOp.setObeyHSM(obeyHSM);
      restOp.setRestoreDatasource(restoreDatasource);
      restOp.setUserOperation(true);

      // The restore operation is wrapped in a legacy proxy before the operation manager queues it;
      // the response below still uses the restore operation's own UUID.
      Operation operation = new LegacyOperationProxy(restOp);

      mOperationManager.queueOperation( operation );


      JSONObject response = new JSONObject();
      response.put("operationId", restOp.getUUId().toString());
      response.put("server", mConfigAccessor.getCurrentServer());
      // The monitor command contains the same UUID, so the caller can follow progress from the
      // command line.
      response.put("monitorCommand", "zxsuite backup monitor " + restOp.getUUId().toString() );
      resp.json().put("response", response);
      resp.setOk();
    }

    return resp;
  }

}
