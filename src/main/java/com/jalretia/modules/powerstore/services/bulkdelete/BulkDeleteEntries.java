package com.jalretia.modules.powerstore.services.bulkdelete;

import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of a bulk delete, one per path, in the order they were added.
 */
public class BulkDeleteEntries
{
  private final Map<String, BulkDeleteEntry> mEntries;

  public BulkDeleteEntries()
  {
    mEntries = new LinkedHashMap<>();
  }

  /**
   * Takes the entries an object storage client reports, each a container with "path",
   * "isDirectory" and "message".
   */
  public BulkDeleteEntries(IContainerList<IContainer> entries)
  {
    this();
    for (IContainer entry : entries)
    {
      add(new BulkDeleteEntry(entry.get("path"), entry.getOrDefault("isDirectory", false))
        .setMessage(entry.getOrDefault("message", null)));
    }
  }

  public BulkDeleteEntries add(BulkDeleteEntry entry)
  {
    mEntries.put(entry.getPath(), entry);
    return this;
  }

  public BulkDeleteEntries addAll(BulkDeleteEntries entries)
  {
    mEntries.putAll(entries.mEntries);
    return this;
  }

  public void remove(String path)
  {
    mEntries.remove(path);
  }

  public void setMessage(String path, String message)
  {
    BulkDeleteEntry entry = mEntries.get(path);
    if (entry != null)
    {
      entry.setMessage(message);
    }
  }

  /**
   * Iterates over the entries present when it is called, so entries can be removed meanwhile.
   */
  public Iterator<BulkDeleteEntry> entryIterator()
  {
    return new ArrayList<>(mEntries.values()).iterator();
  }
}
