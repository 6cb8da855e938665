/*
 * Reports the state of a backup store, either the default one or one at a given path. The response
 * holds its existence, access, validity and lock checks, the free space for blobs and for
 * metadata, and any scan and purge statistics that can be read.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.StoreInfo;

public class GetBackupInfoHandler extends ZEPAPIHandler
{
  private final LegacyBackupStoreProvider mStoreProvider;

  @Inject
  public GetBackupInfoHandler(
      final LegacyBackupStoreProvider storeProvider
  )
  {
    mStoreProvider = storeProvider;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    BackupStoreReadOnlyAccessor storeAccessor;
    String backupPath = context.getParameter( "dataPath", "" );
    // An empty dataPath selects the default store, and that empty value is echoed back as
    // "dataPath".
    if ( backupPath.isEmpty() )
    {
      storeAccessor = mStoreProvider.getDefaultStoreAccessor();
    }
    else
    {
      storeAccessor = mStoreProvider.buildCustomStoreAccessor( backupPath );
    }

    StoreInfo storeInfo = storeAccessor.getInfo();

    JSONObject obj = new JSONObject();

    // Each check is resolved synchronously with syncAndGet before the response is built.
    boolean exists = storeInfo.exists().syncAndGet();
    boolean readable = storeInfo.isReadable().syncAndGet();
    boolean valid = storeInfo.isValid().syncAndGet();
    boolean empty = storeInfo.isEmpty().syncAndGet();
    boolean writable = storeInfo.isWritable().syncAndGet();
    boolean lockok = storeInfo.isLockOk().syncAndGet();
    boolean caseSensitive = storeInfo.isCaseSensitive().syncAndGet();
    long availableSpaceForBlobs = storeAccessor.getBlobsVFS().getAvailableSpace();
    // Metadata space is measured on the filesystem at the store root, separately from the blob
    // volume, since the two may be on different volumes.
    long availableSpaceForMetadata = new BlockingFS(storeAccessor.getRoot().getPath()).getAvailableSpace();

    JSONObject statistics = new JSONObject();

    // A failure to read either statistics block is only logged as a warning, and that block is
    // left out while the rest of the response is still returned.
    try {
      statistics.put("scan", new JSONObject(storeAccessor.readScanStatistics().getContainer()));
    }
    catch (Exception e) {
      ZELog.backup.warn(ZEUtils.exceptionToString(e));
    }

    try {
      statistics.put("purge", new JSONObject(storeAccessor.readPurgeStatistics().getContainer()));
    }
    catch (Exception e) {
      ZELog.backup.warn(ZEUtils.exceptionToString(e));
    }

    obj.put( "exists", exists );
    obj.put( "readable", readable );
    obj.put( "valid", valid );
    obj.put( "empty", empty );
    obj.put( "lockok", lockok );
    obj.put( "writable", writable );
    obj.put( "availableSpaceForBlobs", availableSpaceForBlobs );
    obj.put( "availableSpaceForMetadata", availableSpaceForMetadata );
    obj.put( "caseSensitive", caseSensitive );
    obj.put( "backupStat", statistics );
    obj.put( "dataPath", backupPath );

    resp.json().put( "response", obj );
    resp.setOk();
    return resp;
  }

  /**
   * This handler answers even when the module is disabled.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }


}
