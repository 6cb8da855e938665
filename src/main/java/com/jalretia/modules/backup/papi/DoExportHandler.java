/*
 * Starts an export of mail data into a backup store at a path the caller chooses, by reading
 * request parameters, building an ExportOperation and queueing it with the OperationManager. Data
 * is read through an accessor from ZimbraAccessorFactory and written through a custom store
 * accessor built on the dataPath parameter, using either the injected space threshold provider or
 * one made for this request. Filters and limits are set on the operation before it is queued. The
 * reply holds the operation id, the current server, a CLI monitor command and the operation's log
 * path.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.operations.ExportOperation;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.BlobNotFoundForNewItemExceptionBuilder;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.SpaceThresholdProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.Set;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoExportHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final OperationManager mOperationManager;
  private final MailboxManager mMailboxManager;
  private final ZimbraAccessorFactory mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final SpaceThresholdProvider mSpaceThresholdProvider;
  private final ConfigProvider mConfigProvider;
  private final BlobNotFoundForNewItemExceptionBuilder blobNotFoundForNewItemExceptionBuilder;

  @Inject
  public DoExportHandler(
      final Provisioning provisioning,
      final OperationManager operationManager,
      final MailboxManager mailboxManager,
      final ZimbraAccessorFactory zimbraAccessorFactory,
      final LegacyBackupStoreProvider legacyBackupStoreProvider,
      final SpaceThresholdProvider spaceThresholdProvider,
      final ConfigProvider configProvider,
      final BlobNotFoundForNewItemExceptionBuilder blobNotFoundForNewItemExceptionBuilder
  )
  {
    mProvisioning = provisioning;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mSpaceThresholdProvider = spaceThresholdProvider;
    mConfigProvider = configProvider;
    this.blobNotFoundForNewItemExceptionBuilder =
        blobNotFoundForNewItemExceptionBuilder;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String backupPath = context.getParameter("dataPath");
    // spaceThreshold is optional, and the null default marks it as absent; in that case the
    // injected mSpaceThresholdProvider is used unchanged.
    final Long spaceThreshold = context.getLong("spaceThreshold", null);
    SpaceThresholdProvider spaceThresholdProvider = mSpaceThresholdProvider;
    if (spaceThreshold != null) {
      // The per-request provider returns the same value for both thresholds, so spaceThreshold=500
      // makes getSpaceThresholdInMb and getLocalMetadataCacheFreeSpaceThresholdInMb both return
      // 500. The local is final so the anonymous class can capture it, and it is unboxed to long
      // on each call.
      spaceThresholdProvider = new SpaceThresholdProvider() {
        @Override
        public long getSpaceThresholdInMb() {
          return spaceThreshold;
        }

        @Override
        public long getLocalMetadataCacheFreeSpaceThresholdInMb() {
            return spaceThreshold;
        }
      };
    }

    // The destination accessor is built for each request because both the path and the threshold
    // provider can differ between calls.
    final BackupStoreAccessor destinationAccessor =
      mLegacyBackupStoreProvider.buildCustomStoreAccessor(
        backupPath,
        spaceThresholdProvider
      );
    BackupStoreReadOnlyAccessor sourceAccessor = mZimbraAccessorFactory.createZimbraAccessor();
    Set<String> domainList = context.getSet("domainList");
    Set<String> cosList = context.getSet("cosList");
    // When absent, readErrorThreshold defaults to 100 and skipItems to false.
    Integer readErrorThreshold = context.getInteger("readErrorThreshold", 100);
    boolean skipItems = context.getBoolean("skipItems", false);

    // An "all" entry replaces the whole set with an empty set, even if other names are listed, so
    // {"all", "a.com"} becomes {}; without "all" the set is passed on as read.
    if ( domainList.contains("all") ) {
      domainList = Collections.emptySet();
    }

    if ( cosList.contains("all") ) {
      cosList = Collections.emptySet();
    }

    // backupPath reaches the operation twice: inside destinationAccessor and as a plain argument.
    ExportOperation op = new ExportOperation(
      sourceAccessor,
      destinationAccessor,
      context.getOrigin(),
      context.getAuthAccount().getName(),
      context.getSet("notificationMails"),
      mMailboxManager,
      mProvisioning,
      mConfigProvider,
      backupPath,
        blobNotFoundForNewItemExceptionBuilder
    );
    // All settings are applied before queueOperation, so they are already in place when the
    // manager receives the operation.
    op.setSkipItems(skipItems);
    op.setDomainList(domainList);
    op.setCosList(cosList);
    op.setReadErrorThreshold(readErrorThreshold);

    mOperationManager.queueOperation(op);

    // license-mode defaults to "jalretia" when unset. Only the exact value "zxmig" switches the CLI
    // prefix, giving for example "zxmig migration monitor <id>" instead of "zxsuite backup monitor
    // <id>".
    boolean product = ZEConfig.get("license-mode", "jalretia").equals("zxmig");

    String cliBaseCommand = product ? "zxmig migration " : "zxsuite backup ";

    JSONObject response = new JSONObject();
    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put(
        "monitorCommand",
        cliBaseCommand + "monitor " + op.getOperationInfo().getId().toString()
    );
    // The log path is derived from the same operation info that supplies the id above.
    response.put("log path", ZELogWriterOperation.getLogPath(op.getOperationInfo()));
    resp.json().put("response", response);

    resp.setOk();
    return resp;
  }
}
