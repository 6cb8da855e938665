/*
 * Builds a table of prerequisite results, by server and by check, for placing a volume or a backup
 * on the sproxyd store. Each public check reads the stored credentials first, then fills in,
 * server by server, the checks that apply. Failures become result codes rather than exceptions, so
 * one bad server doesn't stop the others. Callers then use getNotOk on the returned map to find
 * the servers that need attention.
 */
package com.jalretia.modules.sproxyd.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.CredentialsDoesNotExist;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;
import com.jalretia.modules.powerstore.IncomingStore;
import com.jalretia.modules.powerstore.LocalStoreCacheImpl;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.modules.powerstore.papi.CheckRemoteStorage;
import com.jalretia.modules.sproxyd.ConfigCredentialsAccessor;
import com.jalretia.modules.sproxyd.SproxydStoreConfiguration;
import com.jalretia.utils.FSProvider;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Checks, for each server, what an sproxyd volume or backup needs there. A volume needs the local
 * store cache and the incoming directory; a backup migration needs the current backup path. The
 * local server is checked in place, the others through their checkRemoteStorage request. A server
 * whose volume or backup already uses the sproxyd credentials is in conflict.
 */
@Singleton
public class PrerequisitesCheckHelper
{
  /**
   * Keys of a server's results; the EnumMap in PrerequisitesResultMap keeps them in this declared
   * order.
   */
  private enum Check
  {
    LOCAL_CACHE,
    INCOMING_STORE,
    BACKUP_PATH,
    CONFLICT
  }

  private final Provisioning              mProvisioning;
  private final ServerConfig              mServerConfig;
  private final ConfigCredentialsAccessor mConfigCredentialsAccessor;
  private final LocalStoreCacheImpl       mLocalStoreCache;
  private final IncomingStore             mIncomingStore;
  private final FSProvider                mFsProvider;
  private final ZxLinkStreamProvider      mZxLinkStreamProvider;

  @Inject
  public PrerequisitesCheckHelper(
    Provisioning provisioning,
    ConfigProvider configProvider,
    ConfigCredentialsAccessor configCredentialsAccessor,
    LocalStoreCacheImpl localStoreCache,
    IncomingStore incomingStore,
    @CustomInstanceBinding FSProvider fsProvider,
    ZxLinkStreamProvider zxLinkStreamProvider
  )
  {
    mProvisioning = provisioning;
    // The server config is read once, at construction, and reused for every check.
    mServerConfig = configProvider.getServerConfig();
    mConfigCredentialsAccessor = configCredentialsAccessor;
    mLocalStoreCache = localStoreCache;
    mIncomingStore = incomingStore;
    mFsProvider = fsProvider;
    mZxLinkStreamProvider = zxLinkStreamProvider;
  }

  /**
   * Fills LOCAL_CACHE, INCOMING_STORE and CONFLICT for each listed server, in list order. Throws
   * before any server is checked when the credentials are absent.
   */
  public PrerequisitesResultMap checkPrerequisitesForVolume(List<Server> servers, boolean isCentralized)
    throws OperationBlockingError, CredentialsDoesNotExist
  {
    SproxydStoreConfiguration credentials = getCredentials();
    PrerequisitesResultMap results = new PrerequisitesResultMap();
    for (Server server : servers)
    {
      if (isLocal(server))
      {
        // Local checks run in this process: a DirectoryDoesNotExist or MissingWritePermissions
        // from the check becomes MISSING_DIR or MISSING_WRITE_PERMISSION with the path given here,
        // and anything else becomes UNKNOWN with its message.
        results.put(server, Check.LOCAL_CACHE, checkLocally(() -> mLocalStoreCache.check(), mLocalStoreCache.getPath().toString()));
        results.put(server, Check.INCOMING_STORE, checkLocally(() -> mIncomingStore.check(),
          mServerConfig.getIncomingPath(server)));
      }
      else
      {
        // One remote request covers both checks, so its single answer is stored under LOCAL_CACHE
        // and INCOMING_STORE alike, and a remote failure shows under both.
        Container request = new ContainerImpl();
        request.putBoolean("isZimbraPrimaryVolume", true);
        PrerequisiteResult remote = checkRemotely(server, request);
        results.put(server, Check.LOCAL_CACHE, remote);
        results.put(server, Check.INCOMING_STORE, remote);
      }
      // The conflict check runs for local and remote servers alike, reading the server's config
      // here rather than asking the server.
      results.put(server, Check.CONFLICT, volumeConflict(server, credentials));
    }
    return results;
  }

  /**
   * Without isMigration only CONFLICT is filled, so getBackupPathResult returns null for those
   * servers.
   */
  public PrerequisitesResultMap checkPrerequisitesForBackup(List<Server> servers, boolean isMigration)
    throws OperationBlockingError, CredentialsDoesNotExist
  {
    SproxydStoreConfiguration credentials = getCredentials();
    PrerequisitesResultMap results = new PrerequisitesResultMap();
    for (Server server : servers)
    {
      if (isMigration)
      {
        // Each server is checked against the backup path in its own config entry.
        String backupPath = mServerConfig.getBackupPath(server);
        if (isLocal(server))
        {
          // Locally the directory only has to exist and be writable; nothing is written to it.
          results.put(server, Check.BACKUP_PATH, checkDirectory(new AbsolutePath(backupPath)));
        }
        else
        {
          // Remotely the path is wrapped as a file blob store descriptor, so the remote side runs
          // its write, read and remove test in that directory.
          Container request = FileBlobStoreDescriptor.build(new AbsolutePath(backupPath)).getContainer();
          results.put(server, Check.BACKUP_PATH, checkRemotely(server, request));
        }
      }
      Container backupStore = mServerConfig.getBackupBlobsStoreDescriptor(server);
      // A backup conflict carries the server's hostname, whereas a volume conflict carries the
      // name of the conflicting volume.
      results.put(server, Check.CONFLICT, usesCredentials(backupStore, credentials)
        ? new PrerequisiteResult(PrerequisiteCodes.CONFLICT, server.getServerHostname())
        : PrerequisiteResult.ok());
    }
    return results;
  }

  /**
   * A null credentials value also becomes CredentialsDoesNotExist; whatever getOrThrow throws
   * itself passes through.
   */
  private SproxydStoreConfiguration getCredentials() throws CredentialsDoesNotExist
  {
    SproxydStoreConfiguration credentials = mConfigCredentialsAccessor.get().getOrThrow();
    if (Objects.isNull(credentials))
    {
      throw new CredentialsDoesNotExist();
    }
    return credentials;
  }

  /**
   * Compares by id, so a different Server object that describes the local server still counts as
   * local.
   */
  private boolean isLocal(Server server)
  {
    return mProvisioning.getLocalServer().getId().equals(server.getId());
  }

  /**
   * Returns at the first store that uses the credentials, so only that one volume name is reported
   * even when several match.
   */
  private PrerequisiteResult volumeConflict(Server server, SproxydStoreConfiguration credentials)
  {
    for (StoreDescriptor store : mServerConfig.getStores(server))
    {
      if (usesCredentials(store.getContainer(), credentials))
      {
        return new PrerequisiteResult(PrerequisiteCodes.CONFLICT, store.getVolumeName());
      }
    }
    return PrerequisiteResult.ok();
  }

  /**
   * A null descriptor, or one without a store configuration id, never conflicts; otherwise the two
   * ids must be equal.
   */
  private static boolean usesCredentials(Container storeDescriptor, SproxydStoreConfiguration credentials)
  {
    return storeDescriptor != null
      && storeDescriptor.has(GenericStoreDescriptor.STORE_CONFIGURATION_ID)
      && credentials.getId().equals(storeDescriptor.getString(GenericStoreDescriptor.STORE_CONFIGURATION_ID));
  }

  /**
   * Like Runnable, but allowed to throw checked exceptions, which checkLocally maps to codes.
   */
  private interface LocalCheck
  {
    void run() throws Exception;
  }

  /**
   * Never throws, because every exception becomes a result. The path is the message only for the
   * two directory errors; UNKNOWN carries the exception's message, which can be null.
   */
  private PrerequisiteResult checkLocally(LocalCheck check, String path)
  {
    try
    {
      check.run();
      return PrerequisiteResult.ok();
    }
    catch (com.jalretia.lib.vfs.DirectoryDoesNotExist e)
    {
      return new PrerequisiteResult(PrerequisiteCodes.MISSING_DIR, path);
    }
    catch (com.jalretia.lib.vfs.MissingWritePermissions e)
    {
      return new PrerequisiteResult(PrerequisiteCodes.MISSING_WRITE_PERMISSION, path);
    }
    catch (Exception e)
    {
      return new PrerequisiteResult(PrerequisiteCodes.UNKNOWN, e.getMessage());
    }
  }

  /**
   * Turns the existence and writability tests into the same exceptions the store checks throw, so
   * checkLocally maps them the same way. Existence is tested first, so a missing directory reports
   * MISSING_DIR rather than a permission problem.
   */
  private PrerequisiteResult checkDirectory(AbsolutePath path)
  {
    return checkLocally(() -> {
      Directory directory = mFsProvider.getDirectory(path);
      if (!directory.exists().syncAndGet())
      {
        throw new com.jalretia.lib.vfs.DirectoryDoesNotExist(path);
      }
      if (!directory.isWriteable().syncAndGet())
      {
        throw new com.jalretia.lib.vfs.MissingWritePermissions(path);
      }
    }, path.toString());
  }

  /**
   * Sends the server its checkRemoteStorage request: it checks what the flags ask and writes,
   * reads and removes a file in the store the parameters describe.
   */
  private PrerequisiteResult checkRemotely(Server server, Container parameters)
  {
    // Declared outside the try so the finally can close it; it stays null when opening the stream
    // fails, and then nothing is closed.
    ZELinkStream stream = null;
    try
    {
      stream = mZxLinkStreamProvider.getStreamTo(server.getServerHostname());
      JSONObject request = new JSONObject(parameters);
      request.put("zxlink", "false");
      request.put("module", ModuleName.POWERSTORE.getModuleName());
      request.put("action", CheckRemoteStorage.sNAME);
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      // A missing packet, a reply without "ok": true, and any exception all become UNKNOWN; for a
      // negative reply the reply's JSON text is the message, so the remote reason is kept.
      if (!stream.readPacket())
      {
        return new PrerequisiteResult(PrerequisiteCodes.UNKNOWN, "no answer from " + server.getServerHostname());
      }
      JSONObject response = stream.getJSON();
      if (response.optBoolean("ok", false))
      {
        return PrerequisiteResult.ok();
      }
      return new PrerequisiteResult(PrerequisiteCodes.UNKNOWN, response.toString());
    }
    catch (Exception e)
    {
      // Only failures that throw are logged; the other UNKNOWN results are returned without
      // logging.
      ZELog.sproxyd.warn("Unable to check the prerequisites on " + server.getServerHostname() + ": " + ZEUtils.exceptionToString(e));
      return new PrerequisiteResult(PrerequisiteCodes.UNKNOWN, e.getMessage());
    }
    finally
    {
      if (stream != null)
      {
        mZxLinkStreamProvider.close(stream);
      }
    }
  }

  /**
   * The results by server and check.
   */
  public static class PrerequisitesResultMap
  {
    /**
     * Keyed by server in insertion order, so servers appear in the order they were checked; each
     * server's checks sit in an EnumMap.
     */
    private final Map<Server, Map<Check, PrerequisiteResult>> mResults = new LinkedHashMap<>();

    private void put(Server server, Check check, PrerequisiteResult result)
    {
      // Creates the server's map on first use; a second put for the same check replaces the
      // earlier result.
      mResults.computeIfAbsent(server, key -> new EnumMap<>(Check.class)).put(check, result);
    }

    /**
     * The servers with at least one check not OK, with all their results.
     */
    public PrerequisitesResultMap getNotOk()
    {
      PrerequisitesResultMap notOk = new PrerequisitesResultMap();
      for (Map.Entry<Server, Map<Check, PrerequisiteResult>> entry : mResults.entrySet())
      {
        // A server fails when any stored result is not OK, and checks that were never filled don't
        // count. Example: CONFLICT OK with BACKUP_PATH MISSING_DIR puts the server in the result,
        // together with both entries.
        boolean failed = entry.getValue().values().stream().anyMatch(result -> result.getCode() != PrerequisiteCodes.OK);
        if (failed)
        {
          // The inner map is shared, not copied, so both maps see the same results for each
          // server.
          notOk.mResults.put(entry.getKey(), entry.getValue());
        }
      }
      return notOk;
    }

    public boolean isEmpty()
    {
      return mResults.isEmpty();
    }

    public Set<Server> keySet()
    {
      return mResults.keySet();
    }

    /**
     * Null when the server is absent or that check was not run for it.
     */
    private PrerequisiteResult get(Server server, Check check)
    {
      Map<Check, PrerequisiteResult> results = mResults.get(server);
      return results == null ? null : results.get(check);
    }

    public PrerequisiteResult getLocalCacheResult(Server server)
    {
      return get(server, Check.LOCAL_CACHE);
    }

    public PrerequisiteResult getIncomingStoreResult(Server server)
    {
      return get(server, Check.INCOMING_STORE);
    }

    public PrerequisiteResult getBackupPathResult(Server server)
    {
      return get(server, Check.BACKUP_PATH);
    }

    public PrerequisiteResult getConflictResult(Server server)
    {
      return get(server, Check.CONFLICT);
    }
  }
}
