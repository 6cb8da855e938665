/*
 * Store of dated quota snapshots: initialize, read entries until EOFException, then close.
 * appendUserQuotaUsage adds a snapshot, and getMonth gives the month used to select entries for
 * export.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.util.Date;

public interface QuotaUsageDataSource
{
  Date getMonth();

  boolean createParentDirectory() throws VfsError;

  void initialize() throws VfsError;

  void close();

  ZxPair<Date, QuotaUsageData> getNextQuotaUsageData() throws IOException;

  void appendUserQuotaUsage(Date day, QuotaUsageData quotaUsageData) throws VfsError, IOException;
}
