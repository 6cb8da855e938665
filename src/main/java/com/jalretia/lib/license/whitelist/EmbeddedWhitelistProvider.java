package com.jalretia.lib.license.whitelist;

import com.google.inject.Singleton;
import com.jalretia.lib.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * The license keys shipped inside the package, read once from the "whitelist.json" resource, a
 * JSON array of strings. Without that resource the list is empty.
 */
@Singleton
public class EmbeddedWhitelistProvider
{
  private Set<String> mWhitelist = null;

  public synchronized Set<String> whitelist()
  {
    if (mWhitelist == null)
    {
      Set<String> keys = new HashSet<>();
      try (InputStream stream = getClass().getClassLoader().getResourceAsStream("whitelist.json"))
      {
        if (stream != null)
        {
          for (Object key : JSONArray.fromString(IOUtils.toString(stream, StandardCharsets.UTF_8)))
          {
            keys.add(key.toString());
          }
        }
      }
      catch (Exception ignore)
      {
      }
      mWhitelist = Collections.unmodifiableSet(keys);
    }
    return mWhitelist;
  }
}
