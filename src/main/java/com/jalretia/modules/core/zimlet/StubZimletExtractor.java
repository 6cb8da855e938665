package com.jalretia.modules.core.zimlet;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * For the zimlets whose download is the bare zimlet package (a stub that loads the web client from
 * the server), never a bundle: the download is the package.
 */
@Singleton
public class StubZimletExtractor extends ZimletExtractor
{
  @Override
  public File extract(File downloaded, String zimletName, File workDirectory) throws IOException
  {
    File zimletPackage = new File(workDirectory, zimletName + ".zip");
    Files.copy(downloaded.toPath(), zimletPackage.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return zimletPackage;
  }
}
