/*
 * Callbacks the inspector calls for each directory and file it visits.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;

public interface HSMFileSystemCheck
{
  boolean doCheckFile(File file);
  boolean doCheckDirectory(Directory directory, int depth);
}
