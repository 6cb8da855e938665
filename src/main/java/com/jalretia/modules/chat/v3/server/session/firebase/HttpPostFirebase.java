/*
 * Talks to the push relay found under the firebase URL key. One call trades the license order id
 * for an auth token; the other posts a batch of messages with that token and returns the
 * per-message results. Each call builds its own HTTP client, applies the server's HTTP proxy
 * setting if one is set, and closes the client afterwards. A non-200 status or any exception
 * yields an empty container or list instead of an error, which FirebaseNotificationEngine reads as
 * a failed renewal or as no errors to handle.
 */
package com.jalretia.modules.chat.v3.server.session.firebase;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

public class HttpPostFirebase
{
  /**
   * Sent as the project field in every sendData body.
   */
  private static final String PROJECT_NAME       = "team";
  private static final String AUTH_ENDPOINT      = "auth";
  private static final String SEND_DATA_ENDPOINT = "sendData";
  private final UrlProvider mUrlProvider;
  private final Provisioning mProvisioning;
  private final LicenseManager mLicenseManager;

  @Inject
  public HttpPostFirebase(UrlProvider urlProvider,
                          Provisioning provisioning, final LicenseManager licenseManager)
  {
    mUrlProvider = urlProvider;
    mProvisioning = provisioning;
    mLicenseManager = licenseManager;
  }

  public Container getAuthToken()
  {
    // The endpoint name is appended to the configured base URL as it stands, so that base must
    // already end with the path separator.
    HttpPost request = new HttpPost(mUrlProvider.get("firebase").concat(AUTH_ENDPOINT));
    setProxyConfig(request);

    Container postBody = new ContainerImpl();
    // The license order id is the only credential sent when requesting a token.
    postBody.putString("licenseId", mLicenseManager.getLicense().getOrderId());
    request.setEntity(new StringEntity(postBody.toJsonString(), ContentType.APPLICATION_JSON));

    CloseableHttpClient httpclient = HttpClients.createDefault();
    CloseableHttpResponse response;

    try
    {
      response = httpclient.execute(request);
      // Only a 200 reply is parsed, and its JSON object is returned whole; the engine then checks
      // it for token and expires_in.
      if (response.getStatusLine().getStatusCode() == 200)
      {
        InputStream inputStream = response.getEntity().getContent();
        return ZEUtils.buildContainer(ZEUtils.toString(inputStream));
      }
    }
    catch (Exception e)
    {
      ZELog.chat.err(ZEUtils.exceptionToString(e));
    }
    finally
    {
      ZEUtils.closeQuietly(httpclient);
    }

    // Reached on any failure; the empty container lacks token, so setAuthToken logs it and the
    // back-off keeps growing.
    return new ContainerImpl();
  }

  public ContainerList<Container> sendDataToClient(ContainerList<Container> dataBody,
                                                   String              authToken)
  {
    HttpPost request = new HttpPost(mUrlProvider.get("firebase").concat(SEND_DATA_ENDPOINT));
    setProxyConfig(request);

    Container postBody = new ContainerImpl();
    postBody.putString("project", PROJECT_NAME);
    postBody.putString("token", authToken);
    // messages is the list built by the engine, one container per device message.
    postBody.putListContainer("messages", dataBody);
    request.setEntity(new StringEntity(postBody.toJsonString(), ContentType.APPLICATION_JSON));

    CloseableHttpClient httpclient = HttpClients.createDefault();
    CloseableHttpResponse response;

    try
    {
      response = httpclient.execute(request);
      if (response.getStatusLine().getStatusCode() == 200)
      {
        InputStream inputStream = response.getEntity().getContent();
        // The reply is parsed as a JSON array; executeRequest looks for an error key in each
        // element.
        return ZEUtils.buildContainerList(JSONArray.fromString(ZEUtils.toString(inputStream)));
      }
    }
    catch (Exception e)
    {
      ZELog.chat.err(ZEUtils.exceptionToString(e));
    }
    finally
    {
      ZEUtils.closeQuietly(httpclient);
    }

    // An empty list leaves executeRequest with nothing to handle.
    return new ContainerListContainer();
  }

  /**
   * Reads zimbraHttpProxyURL from the local server. When the attribute is absent or cannot be
   * parsed, the request goes out without a proxy, and a parse failure is logged as a warning.
   */
  private void setProxyConfig(HttpPost request)
  {
    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
    Optional.ofNullable(mProvisioning.getLocalServer().getAttr(ProvisioningImp.A_zimbraHttpProxyURL))
      .ifPresent(proxy -> {
        try
        {
          URI uri = new URI(proxy);
          // A URL without a port gives -1 from getPort, which HttpHost treats as the scheme's
          // default port.
          requestConfigBuilder.setProxy(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
          ZELog.chat.warn(String.format("Error while parsing zimbraHttpProxyURL attribute: %s: %s", e, e.getMessage()));
          ZELog.chat.debug(ZEUtils.exceptionToString(e));
        }
      });
    request.setConfig(requestConfigBuilder.build());
  }
}
