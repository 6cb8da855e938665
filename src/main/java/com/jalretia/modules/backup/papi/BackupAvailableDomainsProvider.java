package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupStoreServerConfiguration;
import com.jalretia.utils.FSProvider;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.openzal.zal.ProvisioningImp;

/**
 * The domains a backup holds: those of its newest server configuration taken at or before a date,
 * or of its newest one when no date is given.
 */
public class BackupAvailableDomainsProvider
{
  private final FSProvider mFsProvider;

  @Inject
  public BackupAvailableDomainsProvider(FSProvider fsProvider)
  {
    mFsProvider = fsProvider;
  }

  public Set<String> get(String backupPath, Date date) throws VfsError
  {
    Container configuration = new LegacyBackupStoreServerConfiguration(mFsProvider.getDirectory(new AbsolutePath(backupPath)))
      .read(date == null ? Long.MAX_VALUE : date.getTime())
      .syncAndGet();
    Set<String> domains = new TreeSet<>();
    for (Container domain : configuration.optListContainer("domains", Collections.emptyList()))
    {
      if (domain.has(ProvisioningImp.A_zimbraDomainName))
      {
        domains.add(domain.getString(ProvisioningImp.A_zimbraDomainName));
      }
    }
    return domains;
  }
}
