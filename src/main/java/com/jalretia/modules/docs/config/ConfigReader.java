package com.jalretia.modules.docs.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.docs.lib.DiscoveryXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Reads the docs configuration. The document servers are the servers of provisioning that run the
 * "docs" service; each is reached at docs_server_protocol://hostname:docs_server_port (local
 * settings, "https" and 9980 by default), and what it opens is read from its discovery document.
 * The document servers call back at docs_wopi_url, by default https://this server's
 * hostname/service/extension/wopi.
 */
@Singleton
public class ConfigReader
{
  public static final String DOCS_SERVER_PROTOCOL = "docs_server_protocol";
  public static final String DOCS_SERVER_PORT     = "docs_server_port";
  public static final String DOCS_WOPI_URL        = "docs_wopi_url";
  private static final int   sTIMEOUT_MS          = 10 * 1000;

  private final Provisioning       mProvisioning;
  private final DiscoveryXmlParser mDiscoveryXmlParser;
  private volatile Config          mConfig;

  @Inject
  public ConfigReader(Provisioning provisioning, DiscoveryXmlParser discoveryXmlParser)
  {
    mProvisioning = provisioning;
    mDiscoveryXmlParser = discoveryXmlParser;
    mConfig = null;
  }

  /**
   * The configuration last read, read now when none is.
   */
  public Config get() throws IOException
  {
    if (mConfig == null)
    {
      reload();
    }
    return mConfig;
  }

  /**
   * Reads the configuration again. A server whose discovery can not be read is left out until the
   * next reading. Tells whether the servers or their addresses changed.
   */
  public synchronized boolean reload() throws IOException
  {
    List<LibreServerConfig> servers = new ArrayList<>();
    for (Server server : mProvisioning.getAllServers("docs"))
    {
      URL url = new URL(setting(DOCS_SERVER_PROTOCOL, "https") + "://" + server.getServerHostname() + ":" + setting(DOCS_SERVER_PORT, "9980"));
      try
      {
        servers.add(new LibreServerConfig(server.getId(), url, readDiscovery(url, server.getId())));
      }
      catch (IOException | XMLStreamException e)
      {
        ZELog.docs.warn("Unable to read the discovery of docs server " + url + ": " + e.getMessage());
      }
    }
    String wopiUrl = setting(DOCS_WOPI_URL, "https://" + mProvisioning.getLocalServer().getServerHostname() + "/service/extension/wopi");
    Config config = new Config(new URL(wopiUrl), servers);

    Config previous = mConfig;
    mConfig = config;
    return previous == null
      || !new HashSet<>(previous.getLibreServerConfigs()).equals(new HashSet<>(config.getLibreServerConfigs()))
      || !previous.getFromLibreofficeToZimbra().toExternalForm().equals(wopiUrl);
  }

  private List<Config.FileHandler> readDiscovery(URL serverUrl, String serverId) throws IOException, XMLStreamException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl, "/hosting/discovery").openConnection();
    connection.setConnectTimeout(sTIMEOUT_MS);
    connection.setReadTimeout(sTIMEOUT_MS);
    try (InputStream inputStream = connection.getInputStream())
    {
      return new ArrayList<>(mDiscoveryXmlParser.parse(inputStream, serverId));
    }
    finally
    {
      connection.disconnect();
    }
  }

  private static String setting(String key, String defaultValue)
  {
    String value = LocalConfig.get(key);
    return value == null || value.isEmpty() ? defaultValue : value;
  }
}
