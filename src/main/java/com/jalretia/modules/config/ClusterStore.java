package com.jalretia.modules.config;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one scope of the config store, by key. A record holds "key", "time" and either
 * "value" or "deleted"; an expired record is flagged "expired" and stays until
 * removeExpiredElements. A store with a file reads its records from it when made and writes them
 * all to it on each change: one JSON object, each key with its record's JSON.
 */
public class ClusterStore
{
  private final String                 mScope;
  private final Map<String, Container> mRecords = new ConcurrentHashMap<>();
  private final File                   mFile;

  public ClusterStore(String scope)
  {
    this(scope, null);
  }

  public ClusterStore(String scope, File file)
  {
    mScope = scope;
    mFile = file;
    if (file != null && file.isFile())
    {
      try
      {
        for (Map.Entry<String, Object> entry : ZEUtils.buildContainer(Files.readString(file.toPath())))
        {
          mRecords.put(entry.getKey(), (Container) entry.getValue());
        }
      }
      catch (Exception e)
      {
        ZELog.config.err("Unable to read the records of " + scope + " in " + file + ": " + e.getMessage());
      }
    }
  }

  public String getScope()
  {
    return mScope;
  }

  /**
   * Null when there is no record or it has expired.
   */
  public Container get(String key)
  {
    Container record = mRecords.get(key);
    if (record == null || record.optBoolean("expired", false))
    {
      return null;
    }
    return record;
  }

  public void put(String key, Container record)
  {
    mRecords.put(key, record);
    save();
  }

  /**
   * Every record, expired ones included, as they are when it is called.
   */
  public Iterator<Container> getIterator()
  {
    return new ArrayList<>(mRecords.values()).iterator();
  }

  public void removeExpiredElements()
  {
    mRecords.values().removeIf(record -> record.optBoolean("expired", false));
    save();
  }

  private synchronized void save()
  {
    if (mFile == null)
    {
      return;
    }
    try
    {
      Files.createDirectories(mFile.getParentFile().toPath());
      File temporary = new File(mFile.getPath() + ".new");
      Files.writeString(temporary.toPath(), new ContainerImpl(new HashMap<>(mRecords)).toJsonString());
      Files.move(temporary.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (Exception e)
    {
      ZELog.config.err("Unable to keep the records of " + mScope + " in " + mFile + ": " + e.getMessage());
    }
  }
}
