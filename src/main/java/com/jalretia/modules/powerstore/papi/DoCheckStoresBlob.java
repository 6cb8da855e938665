/*
 * Starts a blob check from an API request. It checks the command, turns the "items" parameter into
 * a BlobType, and reads optional volume and mailbox filters and boolean flags from the context. It
 * builds a ZECheckBlobOperation from these values and the injected services, wraps it in a
 * LegacyOperationProxy and queues it on the operation manager. The reply carries only values that
 * identify and locate the queued operation, not any check results.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.BlobType;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.analytics.CheckBlobsAnalytics;
import com.jalretia.modules.powerstore.operations.ZECheckBlobOperation;
import com.jalretia.utils.PackageVendor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;

public class DoCheckStoresBlob extends ZEPAPIHandler {

  private final Provisioning              mProvisioning;
  private final StoreAccessorProvider     mStoreAccessorProvider;
  private final ConfigAccessor            mConfigAccessor;
  private final OperationManager          mOperationManager;
  private final MailboxManager            mMailboxManager;
  private final DatabaseAccessor          mDatabaseAccessor;
  private LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final DriveStatements           mDriveStatements;
  private final DriveStoreProvider        mDriveStoreProvider;
  private final VolumeManager             volumeManager;
  private final CheckBlobsAnalytics       matomo;
  private final ReplicaDataAccessor       replicaDataAccessor;
  private final ConfigProvider            configProvider;
  private final PackageVendor             packageVendor;

  /**
   * Every injected collaborator is stored as is and passed on to each new ZECheckBlobOperation;
   * the handler itself calls none of them except the config provider.
   */
  @Inject
  public DoCheckStoresBlob(
    Provisioning provisioning, StoreAccessorProvider zimbraExternalStoreProvider,
    ConfigAccessor configAccessor,
    OperationManager operationManager,
    MailboxManager mailboxManager,
    DatabaseAccessor databaseAccessor,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    DriveStatements driveStatements,
    DriveStoreProvider driveStoreProvider,
    VolumeManager volumeManager,
    CheckBlobsAnalytics matomo,
    ReplicaDataAccessor replicaDataAccessor,
    ConfigProvider configProvider,
    PackageVendor packageVendor
  ) {
    mProvisioning = provisioning;
    mStoreAccessorProvider = zimbraExternalStoreProvider;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mDatabaseAccessor = databaseAccessor;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mDriveStatements = driveStatements;
    mDriveStoreProvider = driveStoreProvider;
    this.volumeManager = volumeManager;
    this.matomo = matomo;
    this.replicaDataAccessor = replicaDataAccessor;
    this.configProvider = configProvider;
    this.packageVendor = packageVendor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String action = context.getParameter("command");

    // Any command other than "start" (in any letter case) is rejected with
    // InvalidValueForParameter before any other parameter is read.
    if(!action.equalsIgnoreCase("start")) {
      return encodeError( new InvalidValueForParameter(action) );
    }

    // A null array means the parameter was absent, and then the operation gets no volume list at
    // all; an empty array still leads to an empty list being set.
    JSONArray volumeNames = null;
    if( context.containsParameter("volumeNames") ) {
      volumeNames = context.getJSONArray("volumeNames");
    }

    JSONArray mailboxIds = null;
    if( context.containsParameter("mailboxIDs") ) {
      mailboxIds = context.getJSONArray("mailboxIDs");
    }

    // Without the parameter, searchAllVolumes is true, while traceLog and checkDigests are false.
    boolean searchAllVolumes = context.getBoolean("searchAllVolumes", true);
    boolean traceLog         = context.getBoolean("traceLog", false);
    boolean checkDigests     = context.getBoolean("checkDigests", false);
    // A missing "items" defaults to "all", which BlobType.fromString must accept for the default
    // request to succeed.
    String items = context.getParameter("items", "all");
    final BlobType blobType;

    try {
      blobType = BlobType.fromString(items);
    } catch (IllegalArgumentException e) {
      // The error names every BlobType value in lower case, joined so that two values A and B give
      // "allowed values are 'a', 'b'"; the reply has ok set to false and no operation is created.
      resp.setOk(false).json()
          .put("error",
              "Invalid argument 'items': allowed values are '"+
                Arrays.stream(BlobType.values())
                .map(type -> type.toString().toLowerCase())
                .collect(Collectors.joining("', '"))+"'"
          );
      return resp;
    }

    // A new operation is built for each request, and the server config is fetched from the
    // provider at that moment rather than cached in the handler.
    ZECheckBlobOperation op = new ZECheckBlobOperation(
        context.getAuthAccount(),
        context.getOrigin(),
        searchAllVolumes,
        mProvisioning,
        mStoreAccessorProvider,
        mConfigAccessor,
        mMailboxManager,
        mDatabaseAccessor,
        mLegacyBackupStoreProvider,
        mDriveStatements,
        mDriveStoreProvider,
        volumeManager,
        matomo,
        replicaDataAccessor,
        configProvider.getServerConfig(),
        packageVendor
    );

    op.setCheckDigests(checkDigests);

    op.setBlobType(blobType);

    // Volume names are copied in array order into a plain list for the operation.
    if( volumeNames != null ) {
      List<String> volumes = new ArrayList<String>();

      for( int i = 0; i < volumeNames.length(); i++ ) {
        volumes.add(volumeNames.getString(i));
      }

      op.setVolumesToCheck( volumes );
    }

    if( mailboxIds != null ) {
      List<Integer> mailboxes = new ArrayList<Integer>();

      // Ids of zero or below are dropped without an error, so [5, 0, -2, 7] becomes [5, 7]; if
      // every id is dropped, an empty list is still set on the operation.
      for( int i = 0; i < mailboxIds.length(); i++ ) {
        int mailboxId = mailboxIds.getInteger(i);
        if(mailboxId <= 0) {
          continue;
        }
        mailboxes.add(mailboxId);
      }

      op.setMailboxesToCheck( mailboxes );
    }

    op.setIsTracedLog( traceLog );

    // Both repair flags default to false, so the check only fixes digests or deletes items for
    // missing blobs when the request asks for it.
    op.setFixWrongDigests(context.getBoolean("fixDigest", false));

    op.setFixDBOnMissingBlob(context.getBoolean("missing_blob_delete_item", false));

    // The operation is only queued here; the handler reads nothing back from it except the values
    // placed in the reply.
    Operation operation = new LegacyOperationProxy(op);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The operation UUID and the monitor command let the caller follow the queued check; the log
    // path is taken from the operation itself.
    response.put("operationId",op.getUUId().toString());
    response.put("server",ZEConfig.getCurrentServer());
    response.put("log path", ZELogWriterOperation.getLogPath(op));
    response.put("monitorCommand", op.getMonitorCommand());

    resp.json().put("response",response);

    // On success the body holds a single "response" object, and setOk marks the reply as
    // successful.
    return resp.setOk();
  }
}
