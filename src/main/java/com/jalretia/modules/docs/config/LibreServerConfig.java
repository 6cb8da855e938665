/*
 * Describes one document server: its provisioning id, its address and the handlers read from its
 * discovery document. Lookups by content type or extension scan the handlers in order. An edit
 * handler is returned as soon as one matches; otherwise the last matching view handler is kept.
 * Equality looks only at the id and the address and ignores the handlers, so the HashSet
 * comparison in ConfigReader.reload reports a change only when a server is added or removed or its
 * address changes.
 */
package com.jalretia.modules.docs.config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One document server: its id in provisioning, its address, and the handlers its discovery
 * document lists. Lookups prefer the editing handler to the viewing one.
 */
public class LibreServerConfig
{
  private final String                   mServerId;
  private final URL                      mUrl;
  private final List<Config.FileHandler> mFileHandlers;

  public LibreServerConfig(String serverId, URL url, Collection<Config.FileHandler> fileHandlers)
  {
    mServerId = serverId;
    mUrl = url;
    // Copied into an unmodifiable list, so later changes to the caller's collection do not reach
    // this server's handlers.
    mFileHandlers = Collections.unmodifiableList(new ArrayList<>(fileHandlers));
  }

  public String getServerId()
  {
    return mServerId;
  }

  public URL getUrl()
  {
    return mUrl;
  }

  /**
   * Parameters of the content type ("; charset=...") do not count.
   */
  public Config.FileHandler searchHandlerByContentType(String contentType)
  {
    if (contentType == null)
    {
      return null;
    }
    // The part before the first ';' is kept and trimmed, so "Text/Plain; charset=utf-8" becomes
    // "Text/Plain" and matches a "text/plain" handler, since case is ignored.
    String baseType = contentType.split(";")[0].trim();
    Config.FileHandler found = null;
    for (Config.FileHandler handler : mFileHandlers)
    {
      if (handler.getMimeType().equalsIgnoreCase(baseType))
      {
        if (handler.getType() == Config.HandlerType.edit)
        {
          return handler;
        }
        // A view match is only remembered, because a later edit match for the same type still
        // wins.
        found = handler;
      }
    }
    return found;
  }

  public Config.FileHandler searchHandlerByExtension(String extension)
  {
    if (extension == null)
    {
      return null;
    }
    Config.FileHandler found = null;
    for (Config.FileHandler handler : mFileHandlers)
    {
      // The extension is compared as given, without the type's parameter stripping, and should
      // carry no leading dot; Utils.getExtensionFromName gives "odt", not ".odt".
      if (handler.getExtension().equalsIgnoreCase(extension))
      {
        if (handler.getType() == Config.HandlerType.edit)
        {
          return handler;
        }
        found = handler;
      }
    }
    return found;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    LibreServerConfig that = (LibreServerConfig) o;
    // Addresses are compared by their external form.
    return mServerId.equals(that.mServerId) && mUrl.toExternalForm().equals(that.mUrl.toExternalForm());
  }

  @Override
  public int hashCode()
  {
    // Hashing the id alone stays consistent with equals, because equal servers always share an id.
    return mServerId.hashCode();
  }
}
