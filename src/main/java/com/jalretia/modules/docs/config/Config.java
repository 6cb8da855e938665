package com.jalretia.modules.docs.config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The docs configuration: the document servers with what each opens, and the address at which the
 * document servers reach this server's WOPI endpoints.
 */
public class Config
{
  /**
   * The actions of a discovery document that are used: open to read, open to edit.
   */
  public enum HandlerType
  {
    view,
    edit
  }

  /**
   * One action a document server offers for one content type and extension: the address of its
   * editor page, on that server.
   */
  public static class FileHandler
  {
    private final String      mMimeType;
    private final String      mExtension;
    private final HandlerType mType;
    private final URL         mUrl;

    public FileHandler(String mimeType, String extension, HandlerType type, URL url, String serverId)
    {
      mMimeType = mimeType;
      mExtension = extension;
      mType = type;
      mUrl = url;
    }

    public String getMimeType()
    {
      return mMimeType;
    }

    public String getExtension()
    {
      return mExtension;
    }

    public HandlerType getType()
    {
      return mType;
    }

    public URL getUrl()
    {
      return mUrl;
    }

    /**
     * The address the browser opens: the editor's server, then the path and parameters given.
     */
    public String createFileClientPath(String applicationPathAndParameters)
    {
      return mUrl.getProtocol() + "://" + mUrl.getAuthority() + applicationPathAndParameters;
    }
  }

  private final URL                         mFromLibreofficeToZimbra;
  private final List<LibreServerConfig>     mLibreServerConfigs;

  public Config(URL fromLibreofficeToZimbra, Collection<LibreServerConfig> libreServerConfigs)
  {
    mFromLibreofficeToZimbra = fromLibreofficeToZimbra;
    mLibreServerConfigs = Collections.unmodifiableList(new ArrayList<>(libreServerConfigs));
  }

  /**
   * The base of the WOPI addresses given to the document servers.
   */
  public URL getFromLibreofficeToZimbra()
  {
    return mFromLibreofficeToZimbra;
  }

  public List<LibreServerConfig> getLibreServerConfigs()
  {
    return mLibreServerConfigs;
  }

  public FileHandler searchHandlerByContentType(String contentType)
  {
    for (LibreServerConfig libreServerConfig : mLibreServerConfigs)
    {
      FileHandler handler = libreServerConfig.searchHandlerByContentType(contentType);
      if (handler != null)
      {
        return handler;
      }
    }
    return null;
  }
}
