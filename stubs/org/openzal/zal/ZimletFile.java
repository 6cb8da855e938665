/*
 * Stand-in for the host mail server's ZAL layer: the host's ZimletFile, a zimlet package read from
 * a zip file or from the directory it was deployed into. A resource the package does not hold
 * reads as null. A resource may also be kept compressed beside it, "<name>.br" or "<name>.gz".
 */
package org.openzal.zal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZimletFile
{
  private final File mFile;

  public ZimletFile(String path) throws IOException
  {
    File file = new File(path);
    if (!file.exists() && new File(path + ".zip").isFile())
    {
      file = new File(path + ".zip");
    }
    if (!file.exists())
    {
      throw new FileNotFoundException("zimlet " + path + " not found");
    }
    mFile = file;
  }

  public byte[] getContent(String name) throws IOException
  {
    if (mFile.isDirectory())
    {
      File file = new File(mFile, name);
      return file.isFile() && isInside(file) ? Files.readAllBytes(file.toPath()) : null;
    }
    try (ZipFile zip = new ZipFile(mFile))
    {
      ZipEntry entry = zip.getEntry(name);
      if (entry == null || entry.isDirectory())
      {
        return null;
      }
      try (InputStream in = zip.getInputStream(entry))
      {
        return in.readAllBytes();
      }
    }
  }

  public InputStream getContentStream(String name) throws IOException
  {
    byte[] content = getContent(name);
    return content == null ? null : new ByteArrayInputStream(content);
  }

  /*
   * The first of the encodings (in the given order) the resource is kept in, with its content:
   * "identity" is the resource itself, "br" and "gzip" its compressed copies. Null when none is.
   */
  public Pair<String, InputStream> getContentStream(String name, List<String> encodings) throws IOException
  {
    for (String encoding : encodings)
    {
      String variant = "br".equals(encoding) ? name + ".br" : "gzip".equals(encoding) ? name + ".gz" : "identity".equals(encoding) ? name : null;
      InputStream content = variant == null ? null : getContentStream(variant);
      if (content != null)
      {
        return new Pair<String, InputStream>(encoding, content);
      }
    }
    return null;
  }

  private boolean isInside(File file) throws IOException
  {
    return file.getCanonicalPath().startsWith(mFile.getCanonicalPath() + File.separator);
  }
}
