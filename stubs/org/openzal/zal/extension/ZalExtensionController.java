/*
 * Stand-in for the host mail server's ZAL layer: ZalExtensionController, through which an
 * extension asks the host to load it again from another directory. The stand-in host loads the
 * extension once and cannot load it again, so it lets no extension control itself.
 */
package org.openzal.zal.extension;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ZalExtensionController
{
  public boolean canControlExtension()
  {
    return false;
  }

  public void reload(File extensionDirectory, WeakReference<ClassLoader> classLoader) throws IOException
  {
    throw new IOException("the host cannot reload extensions");
  }
}
