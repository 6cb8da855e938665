/*
 * Builds the cluster archive. It copies every entry of the config store, read through the cluster
 * accessor, into one JSON object, storing each value as its string form. That JSON is written as
 * the single entry of a gzipped tar in the backup's server directory. Each build resets the
 * warning, so getWarning reports only on the most recent build. With no accessor, the archive is
 * still created and the warning is set.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.cluster.constants.ClusterConstants;
import com.jalretia.cluster.contracts.IClusterAccessor;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.services.ZookeeperAndKafkaServiceStarter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import kotlin.Pair;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.openzal.zal.lib.Clock;

/**
 * Packs the cluster data, the entries of the cluster's config store, as "cluster-config.json" into
 * a gzipped tar under "server" in the backup VFS. Without running cluster services the archive holds
 * an empty object and the operation tells so as its warning.
 */
public class BackupCluster implements BackupArchive
{
  public static final String sPREFIX     = "cluster_";
  public static final String sENTRY_NAME = "cluster-config.json";

  private final BackupVFSProvider               mBackupVFSProvider;
  private final ZookeeperAndKafkaServiceStarter mZookeeperAndKafkaServiceStarter;
  private final Clock                           mClock;
  /**
   * The only mutable field. Build writes it and getWarning reads it, so it must be read after
   * build returns to describe that build.
   */
  private       String                          mWarning;

  @Inject
  public BackupCluster(
    final BackupVFSProvider backupVFSProvider,
    final ZookeeperAndKafkaServiceStarter zookeeperAndKafkaServiceStarter,
    final Clock clock
  )
  {
    mBackupVFSProvider = backupVFSProvider;
    mZookeeperAndKafkaServiceStarter = zookeeperAndKafkaServiceStarter;
    mClock = clock;
    mWarning = "";
  }

  @Override
  public AbsolutePath build() throws VfsError, IOException
  {
    ZELog.backup.info("Starting backup of cluster data.");
    final JSONObject config = new JSONObject();
    final IClusterAccessor clusterAccessor = mZookeeperAndKafkaServiceStarter.getClusterAccessor();
    // A null accessor is not an error: the build carries on and writes an archive with an empty
    // JSON object.
    if (clusterAccessor == null)
    {
      mWarning = "Cluster services not started: no cluster data to back up";
      ZELog.backup.info(mWarning);
    }
    else
    {
      // Cleared here so a warning from an earlier build of the same instance does not carry over.
      mWarning = "";
      final Iterator<Pair<String, Object>> entries =
        clusterAccessor.<Object>query(ClusterConstants.CONFIG_STORE_NAME, entry -> true, 0L);
      while (entries.hasNext())
      {
        final Pair<String, Object> entry = entries.next();
        // String.valueOf makes every value a JSON string. A null value becomes the text "null".
        config.put(entry.getFirst(), String.valueOf(entry.getSecond()));
      }
    }

    final Directory serverDirectory = mBackupVFSProvider.getBackupVFS()
                                                        .getRoot()
                                                        .resolveDirectory(getDirectory());
    serverDirectory.createRecursive().syncAndGet();
    final File archive = serverDirectory.resolveFile(formatFilename(mClock));
    archive.create().syncAndGet();
    // Encoded before the entry is opened, because the tar header needs the size in bytes. With
    // non-ASCII text, the byte count is larger than the character count.
    final byte[] content = config.toString().getBytes(StandardCharsets.UTF_8);
    TarArchiveOutputStream tarArchiveOutputStream = null;
    try
    {
      tarArchiveOutputStream = new TarArchiveOutputStream(new GZIPOutputStream(archive.openOutputStreamWrapper()));
      final TarArchiveEntry tarEntry = new TarArchiveEntry(sENTRY_NAME);
      // Must equal the number of bytes written next; the tar stream checks the written amount
      // against this size.
      tarEntry.setSize(content.length);
      tarArchiveOutputStream.putArchiveEntry(tarEntry);
      tarArchiveOutputStream.write(content);
      tarArchiveOutputStream.closeArchiveEntry();
      tarArchiveOutputStream.finish();
      // The explicit close writes the gzip trailer, and any failure here reaches the caller.
      tarArchiveOutputStream.close();
    }
    finally
    {
      // Covers the failure paths, closing the stream without hiding the exception already in
      // flight.
      ZEUtils.closeQuietly(tarArchiveOutputStream);
    }
    return archive.getPath();
  }

  @Override
  public String getName()
  {
    return "DoBackupCluster";
  }

  @Override
  public String getDesc()
  {
    return "Backup Cluster Data";
  }

  @Override
  public String getPrefix()
  {
    return sPREFIX;
  }

  @Override
  public String getWarning()
  {
    return mWarning;
  }
}
