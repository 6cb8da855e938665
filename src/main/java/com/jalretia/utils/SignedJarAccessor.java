package com.jalretia.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that a jar is signed: every entry outside META-INF must carry a signer, and its content
 * must match the signed digest.
 */
public class SignedJarAccessor
{
  private final File mJarFile;

  public SignedJarAccessor(File jarFile)
  {
    mJarFile = jarFile;
  }

  /**
   * Throws SecurityException for an unsigned or altered entry.
   */
  public void validateSignature() throws IOException
  {
    try (JarFile jarFile = new JarFile(mJarFile, true))
    {
      byte[] buffer = new byte[8192];
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements())
      {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
        {
          continue;
        }
        // Reading the whole entry is what makes JarFile check its digest.
        try (InputStream inputStream = jarFile.getInputStream(entry))
        {
          while (inputStream.read(buffer) != -1)
          {
          }
        }
        if (entry.getCodeSigners() == null)
        {
          throw new SecurityException("Unsigned entry " + entry.getName() + " in " + mJarFile);
        }
      }
    }
  }
}
