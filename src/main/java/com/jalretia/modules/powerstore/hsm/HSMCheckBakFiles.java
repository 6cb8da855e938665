/*
 * Filesystem check for .bak files found during a walk. It looks in the same directory for the file
 * the .bak belongs to and compares the two by digest. It removes the .bak when they match and logs
 * a warning otherwise. Files not ending in .bak pass unchanged, and directories are always
 * accepted.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.InputStream;

public class HSMCheckBakFiles implements HSMFileSystemCheck
{
  private final ZEOperation mOp;
  private final ZxVFS       mVfs;

  public HSMCheckBakFiles(ZEOperation op, ZxVFS vfs)
  {
    mOp = op;
    mVfs = vfs;
  }

  @Override
  public boolean doCheckFile(File bakFile)
  {
    // Any path not ending in .bak is accepted without further work.
    if (!bakFile.getPath().toString().endsWith(".bak"))
    {
      return true;
    }

    // Every ".bak" in the name is removed, so "x.bak.bak" becomes "x". The name is resolved
    // in the directory of the .bak file.
    String originPath = bakFile.getName().replace(".bak","");
    File originFile = bakFile.getParent().resolveFile(originPath);

    try
    {
      // A .bak without its original file returns false. A VFS error during the existence check is
      // rethrown unchecked and is not caught in this method.
      if (!originFile.exists().syncAndGet())
      {
        ZELog.powerstore.warn(mOp, "Unexpected .bak file at " +
                bakFile.getPath());
        return false;
      }
    } catch (VfsError vfsError)
    {
      throw new RuntimeException(vfsError);
    }

    ZEBlobDigest bakDigest = new ZEBlobDigest();
    ZEBlobDigest fileDigest = new ZEBlobDigest();
    InputStream bakInputStream = null;
    InputStream originInputStream = null;
    try
    {
      bakInputStream = bakFile.openInputStreamWrapper();
      originInputStream = originFile.openInputStreamWrapper();
      // Both streams are hashed in full, and the .bak is removed only when its digest matches the
      // SHA-1 of the original.
      bakDigest.calculatePlainStream(bakInputStream);
      fileDigest.calculatePlainStream(originInputStream);
      if (bakDigest.compareWith(fileDigest.getDigestSHA1()))
      {
        bakFile.remove();
      } else
      {
        ZELog.powerstore.warn(mOp, "Unexpected .bak file at " +
                bakFile.getPath());
      }
    }
    catch (Exception e)
    {
      // Any failure while opening, hashing or removing is swallowed and the file still counts as
      // checked; the finally block closes both streams either way.
      return true;
    }
    finally
    {
      ZEUtils.closeQuietly(bakInputStream);
      ZEUtils.closeQuietly(originInputStream);
    }

    return true;
  }

  @Override
  public boolean doCheckDirectory(Directory directory, int depth)
  {
    return true;
  }
}
