/*
 * Stand-in for the host mail server's ZAL layer: ZalExtensionController, through which an
 * extension asks the host to load it again from another directory. The stand-in host loads the
 * extension once and cannot swap it while it runs, so by default it lets no extension control
 * itself. With the setting openzal.extension.next (a file) it does: reload writes the directory
 * into that file, the host's record of where the extension is loaded from at its next start.
 */
package org.openzal.zal.extension;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;

public class ZalExtensionController
{
  public boolean canControlExtension()
  {
    return !System.getProperty("openzal.extension.next", "").isEmpty();
  }

  public void reload(File extensionDirectory, WeakReference<ClassLoader> classLoader) throws IOException
  {
    if (!canControlExtension())
    {
      throw new IOException("the host cannot reload extensions");
    }
    Files.writeString(Path.of(System.getProperty("openzal.extension.next")), extensionDirectory.getAbsolutePath() + "\n");
    System.out.println("host stand-in: the extension is loaded from " + extensionDirectory + " at the next start");
  }
}
