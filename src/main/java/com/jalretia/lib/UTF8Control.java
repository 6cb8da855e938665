/*
 * Overrides bundle loading so the properties text is read through a UTF-8 Reader, which lets
 * non-Latin characters be written directly in the files.
 */
package com.jalretia.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads the .properties files of resource bundles as UTF-8 text.
 */
public class UTF8Control extends ResourceBundle.Control
{
  @Override
  public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
    throws IllegalAccessException, InstantiationException, IOException
  {
    String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
    InputStream stream = null;
    // On reload the URL connection is opened with caches off, so a file changed on disk is read
    // afresh.
    if (reload)
    {
      URL url = loader.getResource(resourceName);
      if (url != null)
      {
        URLConnection connection = url.openConnection();
        if (connection != null)
        {
          connection.setUseCaches(false);
          stream = connection.getInputStream();
        }
      }
    }
    else
    {
      stream = loader.getResourceAsStream(resourceName);
    }
    if (stream == null)
    {
      // Returning null tells ResourceBundle that no bundle exists for this candidate, so it moves
      // on to the next one.
      return null;
    }
    try
    {
      return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }
    finally
    {
      // PropertyResourceBundle reads the whole file in its constructor, so the stream can be
      // closed right after.
      stream.close();
    }
  }
}
