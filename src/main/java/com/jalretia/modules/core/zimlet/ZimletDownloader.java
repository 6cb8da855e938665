/*
 * Copies the content at a fixed URL into a new temporary file, which the caller then owns and must
 * delete.
 */
package com.jalretia.modules.core.zimlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a zimlet package from its URL into a temporary file.
 */
public class ZimletDownloader
{
  private final String mUrl;

  public ZimletDownloader(String url)
  {
    mUrl = url;
  }

  public File download() throws IOException
  {
    // A null or empty URL fails before any temporary file is created.
    if (mUrl == null || mUrl.isEmpty())
    {
      throw new IOException("No download URL for the zimlet");
    }
    File file = File.createTempFile("zimlet-", ".download");
    try (InputStream in = new URL(mUrl).openStream())
    {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      // A partial download is deleted before the error is passed on.
      Files.deleteIfExists(file.toPath());
      throw e;
    }
    return file;
  }
}
