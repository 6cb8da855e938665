/*
 * Accepts a request to purge mailboxes, turns its parameters into a DoPurgeMailboxesOperation,
 * queues it and replies at once with where to follow it. The mailbox parameter is either "all",
 * which is expanded through mailboxInfoProvider, or a single numeric mailbox id. The force and
 * purge_orphan flags default to false, and notificationMails is optional. Of the injected
 * collaborators, the handler itself calls only mailboxInfoProvider and the operation manager;
 * every other one is handed unchanged to the operation.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.UserInfoUtils;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.FakeMailboxFactory;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.services.DriveNodeAndShareCleaner;
import com.jalretia.modules.drive.services.DriveStorePurger;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.services.HAHasStarted;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StoreIteratorProvider;
import com.jalretia.modules.powerstore.operations.DoPurgeMailboxesOperation;
import com.jalretia.modules.powerstore.operations.MailboxPurgeBackup;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;

public class DoPurgeMailboxesHandler extends ZEPAPIHandler
{
  public final static String sNAME = "doPurgeMailboxes";

  @Override
  public boolean needsModuleEnabled()
  {
    // Returning false means this command does not require the module to be enabled.
    return false;
  }

  private final MailboxManager                     mMailboxManager;
  private final LegacyBackupStoreProvider          mLegacyBackupStoreProvider;
  private final MailboxInfoProvider                mailboxInfoProvider;
  private final OperationManager                   mOperationManager;
  private final FakeMailboxFactory                 mFakeMailboxFactory;
  private final StoreManager                       mStoreManager;
  private final StoreAccessorProvider              mStoreAccessorProvider;
  private final DriveStorePurger                   mDriveStorePurger;
  private final UserInfoUtils                      mUserInfoUtils;
  private final ReplicaDataAccessor                replicaDataAccessor;
  private final ICredentialRepository              mCredentialRepository;
  private final ZimbraAuthTokensRepository         mZimbraAuthTokensRepository;
  private final Provisioning                       provisioning;
  private final StoreIteratorProvider              storeIteratorProvider;
  private final DriveNodeAndShareCleaner           driveNodeAndShareCleaner;
  private final HAHasStarted                       starterService;
  private final MailboxPurgeBackup                 mailboxPurgeBackup;
  private final ConfigProvider                     configProvider;

  /**
   * Guice supplies every dependency. Most are kept only so they can be forwarded to each new
   * operation built in handle.
   */
  @Inject
  public DoPurgeMailboxesHandler(
    MailboxManager mailboxManager,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    MailboxInfoProvider mailboxInfoProvider,
    OperationManager operationManager,
    FakeMailboxFactory fakeMailboxFactory,
    StoreManager storeManager,
    StoreAccessorProvider storeAccessorProvider,
    DriveStorePurger driveStorePurger,
    UserInfoUtils userInfoUtils,
    ReplicaDataAccessor replicaDataAccessor,
    ICredentialRepository credentialRepository,
    ZimbraAuthTokensRepository zimbraAuthTokensRepository,
    Provisioning provisioning,
    StoreIteratorProvider storeIteratorProvider,
    DriveNodeAndShareCleaner driveNodeAndShareCleaner,
    HAHasStarted starterService,
    MailboxPurgeBackup mailboxPurgeBackup,
    ConfigProvider configProvider
  )
  {
    mMailboxManager = mailboxManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    this.mailboxInfoProvider = mailboxInfoProvider;
    mOperationManager = operationManager;
    mFakeMailboxFactory = fakeMailboxFactory;
    mStoreManager = storeManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mDriveStorePurger = driveStorePurger;
    mUserInfoUtils = userInfoUtils;
    this.replicaDataAccessor = replicaDataAccessor;
    mCredentialRepository = credentialRepository;
    mZimbraAuthTokensRepository = zimbraAuthTokensRepository;
    this.provisioning = provisioning;
    this.storeIteratorProvider = storeIteratorProvider;
    this.driveNodeAndShareCleaner = driveNodeAndShareCleaner;
    this.starterService = starterService;
    this.mailboxPurgeBackup = mailboxPurgeBackup;
    this.configProvider = configProvider;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    final String smailbox = context.getParameter("mailbox");
    final boolean force = context.getBoolean("force", false);
    final boolean purgeOrphan = context.getBoolean("purge_orphan", false);

    final List<Integer> mailboxes;
    // The comparison ignores case, so "ALL" and "All" also select every mailbox. Calling it on the
    // literal means a null parameter cannot throw here.
    if ("all".equalsIgnoreCase(smailbox))
    {
      // Every id that mailboxInfoProvider reports is purged.
      mailboxes = mailboxInfoProvider.getMailboxes();
    }
    else
    {
      // Any other value must be a decimal int: "42" becomes the list [42]. A value such as "abc"
      // throws NumberFormatException before any operation is created or queued.
      mailboxes = Collections.singletonList(Integer.parseInt(smailbox));
    }

    final Set<String> emails;
    // Without this check the operation would receive no set at all; the empty set keeps the
    // argument non-null when no addresses are sent.
    if(context.containsParameter("notificationMails"))
    {
      emails = context.getSet("notificationMails");
    }
    else
    {
      emails = Collections.emptySet();
    }

    // The origin and the authenticated account name are recorded with the operation alongside the
    // mailbox list and both flags.
    DoPurgeMailboxesOperation op = new DoPurgeMailboxesOperation(
        mMailboxManager,
        mStoreManager,
        mStoreAccessorProvider,
        mFakeMailboxFactory,
        mLegacyBackupStoreProvider,
        mDriveStorePurger,
        emails,
        context.getOrigin(),
        context.getAuthAccount().getName(),
        mailboxes,
        force,
        purgeOrphan,
        mUserInfoUtils,
        replicaDataAccessor,
        mCredentialRepository,
        mZimbraAuthTokensRepository,
        provisioning,
        storeIteratorProvider,
        driveNodeAndShareCleaner,
        starterService,
        mailboxPurgeBackup,
        configProvider
    );
    // The purge is only queued, not run, so this method returns before any mailbox is touched.
    // Results must be followed through the returned id, log path or monitor command.
    this.mOperationManager.queueOperation(op);

    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();

    // The id, server, log path and monitor command all come from the queued operation's info, so
    // they point at this exact run.
    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server",ZEConfig.getCurrentServer());
    response.put("log path", ZELogWriterOperation.getLogPath(op.getOperationInfo()));
    response.put("monitorCommand", op.getOperationInfo().getMonitorCommand());

    resp.setResponse(response);
    return resp.setOk();
  }
}
