/*
 * Copies the zimlet package out of a downloaded file into a work directory as name.zip, then reads
 * the package version from its name.xml descriptor; readVersion also serves descriptors already on
 * disk.
 */
package com.jalretia.modules.core.zimlet;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Takes the zimlet package out of a downloaded bundle: the "name.zip" the bundle holds, or the
 * bundle itself when it holds none. The version of a package is the version attribute of its
 * "name.xml" descriptor.
 */
@Singleton
public class ZimletExtractor
{
  public File extract(File downloaded, String zimletName, File workDirectory) throws IOException
  {
    File zimletPackage = new File(workDirectory, zimletName + ".zip");
    // Opening the download as a zip throws when it is not a zip archive, so a non-zip download
    // fails here instead of being copied.
    try (ZipFile bundle = new ZipFile(downloaded))
    {
      ZipEntry entry = bundle.getEntry(zimletName + ".zip");
      if (entry != null)
      {
        try (InputStream in = bundle.getInputStream(entry))
        {
          Files.copy(in, zimletPackage.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return zimletPackage;
      }
    }
    // Reached only when the zip has no name.zip entry; the download is then treated as the package
    // itself and copied unchanged.
    Files.copy(downloaded.toPath(), zimletPackage.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return zimletPackage;
  }

  public String getVersion(File zimletPackage, String zimletName) throws IOException
  {
    try (ZipFile zip = new ZipFile(zimletPackage))
    {
      // The descriptor is looked up at the package root as name.xml; a package without it is
      // rejected.
      ZipEntry descriptor = zip.getEntry(zimletName + ".xml");
      if (descriptor == null)
      {
        throw new IOException("Zimlet package " + zimletPackage.getName() + " has no " + zimletName + ".xml");
      }
      try (InputStream in = zip.getInputStream(descriptor))
      {
        return readVersion(in, zimletName);
      }
    }
  }

  /**
   * The version attribute of a "name.xml" zimlet descriptor.
   */
  static String readVersion(InputStream descriptor, String zimletName) throws IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A descriptor with a DOCTYPE declaration fails to parse and comes out as an
      // invalid-descriptor error.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document document = factory.newDocumentBuilder().parse(descriptor);
      // Reads the version attribute of the root element; DOM returns an empty string when the
      // attribute is absent.
      String version = document.getDocumentElement().getAttribute("version");
      if (version.isEmpty())
      {
        throw new IOException("Zimlet descriptor " + zimletName + ".xml has no version");
      }
      return version;
    }
    catch (IOException e)
    {
      // IOExceptions, including the missing-version one above, pass through unwrapped; parser and
      // configuration errors are wrapped with the descriptor name.
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException("Invalid zimlet descriptor " + zimletName + ".xml: " + e.getMessage(), e);
    }
  }
}
