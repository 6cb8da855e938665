/*
 * Lists the account ids held by a backup by walking the directories under its "accounts" directory
 * on the file system that FSProvider gives. A backup without that directory gives an empty list,
 * not an error.
 */
package com.jalretia.modules.backup.operations.externalbackup;

import com.google.inject.Inject;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.utils.FSProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ids of the accounts a backup at a path holds: the names of the directories under its
 * "accounts" directory.
 */
public class BackupAccountIdProvider
{
  private final FSProvider mFsProvider;

  @Inject
  public BackupAccountIdProvider(FSProvider fsProvider)
  {
    mFsProvider = fsProvider;
  }

  public List<String> getAccounts(String backupPath) throws VfsError
  {
    List<String> accounts = new ArrayList<>();
    // The backup path is taken as an absolute path.
    Directory accountsDirectory = mFsProvider.getDirectory(new AbsolutePath(backupPath)).resolveDirectory("accounts");
    if (!accountsDirectory.exists().syncAndGet())
    {
      // The returned list is a new, modifiable list, even when it is empty.
      return accounts;
    }
    Iterator<Directory> directories = accountsDirectory.directoryIterator().syncAndGet();
    while (directories.hasNext())
    {
      Directory directory = directories.next();
      // Directories that VfsUtils reports as system directories are not accounts and are skipped.
      if (!VfsUtils.skipSystemDirectory(directory))
      {
        // Ids keep the order of the directory iterator, and nothing is sorted.
        accounts.add(directory.getName());
      }
    }
    return accounts;
  }
}
