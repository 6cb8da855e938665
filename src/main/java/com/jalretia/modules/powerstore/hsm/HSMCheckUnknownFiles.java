/*
 * Counts each walked file whose path ends in neither .bak nor .msg and logs it at info; the
 * counter is atomic and read through getUnknownFilesCount, and this check never stops the walk.
 */
package com.jalretia.modules.powerstore.hsm;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;

import java.util.concurrent.atomic.AtomicInteger;

public class HSMCheckUnknownFiles implements HSMFileSystemCheck
{
  private AtomicInteger mUnknownFile;

  public HSMCheckUnknownFiles()
  {
    mUnknownFile = new AtomicInteger(0);
  }

  @Override
  public boolean doCheckFile(File file)
  {
    String filePath = file.getPath().toString();
    if(!filePath.endsWith(".bak") && !filePath.endsWith(".msg"))
    {
      ZELog.powerstore.info("Unknown file " + filePath);
      mUnknownFile.incrementAndGet();
    }
    return true;
  }

  @Override
  public boolean doCheckDirectory(Directory directory, int depth)
  {
    return true;
  }

  public int getUnknownFilesCount()
  {
    return mUnknownFile.get();
  }
}
