/*
 * Resolves the backup directory, then fills a configs array in one of three shapes. For type
 * standard it reads every stored server configuration. It either lists each one's date (date all)
 * or keeps the one with the greatest timestamp not after the cutoff and returns its date and
 * content. For any other type it scans the archive directory for files with the server
 * customizations prefix and returns each name with the time encoded in it, in epoch milliseconds.
 * The array is wrapped as configs inside response.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.BackupArchive;
import com.jalretia.modules.backup.BackupVFSProvider;
import com.jalretia.modules.backup.ServerCustomizationsArchive;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupStoreServerConfiguration;
import com.jalretia.utils.FSProvider;

import java.time.Instant;
import java.util.Iterator;

import org.openzal.zal.Pair;

/**
 * Params: type, [date], [dataPath]. The server configurations a backup holds (the backup path when
 * dataPath is empty): with type standard, the newest taken at or before date (epoch milliseconds
 * or "last"), with its content, or for "all" the dates of every one; any other type lists the
 * server customization archives.
 */
public class GetServerConfigHandler extends ZEPAPIHandler
{
  private final BackupVFSProvider mBackupVFSProvider;
  private final FSProvider        mFsProvider;

  @Inject
  public GetServerConfigHandler(BackupVFSProvider backupVFSProvider, FSProvider fsProvider)
  {
    mBackupVFSProvider = backupVFSProvider;
    mFsProvider = fsProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String backupPath = context.getParameter("dataPath", "");
    // An empty dataPath, the default, uses the root of the provider's backup VFS; any other value
    // is taken as an absolute path.
    Directory backup = backupPath.isEmpty()
      ? mBackupVFSProvider.getBackupVFS().getRoot()
      : mFsProvider.getDirectory(new AbsolutePath(backupPath));
    String date = context.getParameter("date", "last");
    JSONArray configs = new JSONArray();
    if (context.getParameter("type").equals("standard"))
    {
      // last and all both lift the cutoff to Long.MAX_VALUE. Any other value must be a decimal
      // number of milliseconds, or Long.parseLong throws NumberFormatException.
      long until = date.equalsIgnoreCase("last") || date.equalsIgnoreCase("all") ? Long.MAX_VALUE : Long.parseLong(date);
      Pair<Long, Container> newest = null;
      Iterator<Pair<Long, Container>> all = new LegacyBackupStoreServerConfiguration(backup)
        .readAllServerConfigurationFiles(new EmptyExceptionReceiver()).syncAndGet();
      while (all.hasNext())
      {
        Pair<Long, Container> config = all.next();
        // With all, newest is never set, so the array holds only dates and no content.
        if (date.equalsIgnoreCase("all"))
        {
          configs.put(new JSONObject().put("date", String.valueOf(config.getFirst())));
        }
        else if (config.getFirst() <= until && (newest == null || config.getFirst() > newest.getFirst()))
        {
          newest = config;
        }
      }
      if (newest != null)
      {
        configs.put(new JSONObject().put("date", String.valueOf(newest.getFirst())).put("content", new JSONObject(newest.getSecond())));
      }
    }
    else
    {
      Iterator<File> files = backup.resolveDirectory(BackupArchive.DIRECTORY).fileIterator().syncAndGet();
      while (files.hasNext())
      {
        String name = files.next().getName();
        if (name.startsWith(ServerCustomizationsArchive.sPREFIX))
        {
          // The time is the part of the name between the prefix and the archive suffix, parsed
          // with the archive formatter into an Instant. A name that has the prefix but not that
          // shape makes the parse throw and fails the request.
          String time = name.substring(ServerCustomizationsArchive.sPREFIX.length(), name.length() - BackupArchive.SUFFIX.length());
          configs.put(new JSONObject().put("name", name).put("date", Instant.from(BackupArchive.getDefaultFormatter().parse(time)).toEpochMilli()));
        }
      }
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("response", new JSONObject().put("configs", configs));
    resp.setOk();
    return resp;
  }
}
