// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds;

import io.openio.sds.exceptions.ContainerExistException;
import io.openio.sds.exceptions.ContainerNotFoundException;
import io.openio.sds.exceptions.ObjectNotFoundException;
import io.openio.sds.exceptions.OioException;
import io.openio.sds.exceptions.OioSystemException;
import io.openio.sds.models.ListOptions;
import io.openio.sds.models.ObjectInfo;
import io.openio.sds.models.ObjectList;
import io.openio.sds.models.OioUrl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Container and object operations through the proxy's "/v3.0/{namespace}/..." requests. Errors
 * carry an OpenIO status in a JSON body: 406 container not found, 420 object not found, 433
 * container exists; any other failure is an OioSystemException "(status) message".
 */
public class Client {
  private static final int CONTAINER_NOT_FOUND = 406;
  private static final int CONTENT_NOT_FOUND = 420;
  private static final int CONTAINER_EXISTS = 433;

  private final Settings settings;
  private final CloseableHttpClient http;

  Client(Settings settings) {
    this.settings = settings;
    this.http = HttpClients.createDefault();
  }

  private URI uri(String action, OioUrl url) {
    try {
      URIBuilder builder = new URIBuilder(settings.proxy().url() + "/v3.0/" + settings.proxy().ns() + "/" + action)
          .addParameter("acct", url.account())
          .addParameter("ref", url.container());
      if (url.object() != null) {
        builder.addParameter("path", url.object());
      }
      return builder.build();
    } catch (Exception e) {
      throw new OioException(e.getMessage());
    }
  }

  private static OioException failure(HttpResponse response) throws IOException {
    int status = response.getStatusLine().getStatusCode();
    String message = response.getStatusLine().getReasonPhrase();
    if (response.getEntity() != null) {
      String body = EntityUtils.toString(response.getEntity());
      try {
        JSONObject json = new JSONObject(body);
        status = json.optInt("status", status);
        message = json.optString("message", message);
      } catch (Exception notJson) {
        // the HTTP status stands
      }
    }
    switch (status) {
      case CONTAINER_NOT_FOUND:
        return new ContainerNotFoundException(message);
      case CONTENT_NOT_FOUND:
        return new ObjectNotFoundException(message);
      case CONTAINER_EXISTS:
        return new ContainerExistException(message);
      default:
        return new OioSystemException("(" + status + ") " + message);
    }
  }

  /**
   * Runs the request and returns the body of a 2xx answer as text, or throws what the error says.
   */
  private String execute(HttpRequestBase request) {
    try (CloseableHttpResponse response = http.execute(request)) {
      if (response.getStatusLine().getStatusCode() / 100 != 2) {
        throw failure(response);
      }
      return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
    } catch (IOException e) {
      throw new OioSystemException("(500) " + e.getMessage());
    }
  }

  public void createContainer(OioUrl url) {
    execute(new HttpPost(uri("container/create", url)));
  }

  public void deleteContainer(OioUrl url) {
    execute(new HttpPost(uri("container/destroy", url)));
  }

  public void getContainerInfo(OioUrl url) {
    execute(new HttpGet(uri("container/show", url)));
  }

  public ObjectInfo getObjectInfo(OioUrl url) {
    JSONObject json = new JSONObject(execute(new HttpGet(uri("content/show", url))));
    return new ObjectInfo(url, json.getLong("size"), json.getLong("version"), json.optBoolean("deleted", false));
  }

  public void putObject(OioUrl url, long size, InputStream content) {
    HttpPost post = new HttpPost(uri("content/create", url));
    post.setEntity(new InputStreamEntity(content, size));
    execute(post);
  }

  public void deleteObject(OioUrl url) {
    execute(new HttpPost(uri("content/delete", url)));
  }

  public ObjectList listContainer(OioUrl url, ListOptions options) {
    try {
      URIBuilder builder = new URIBuilder(uri("container/list", url));
      if (options.limit() > 0) {
        builder.addParameter("max", String.valueOf(options.limit()));
      }
      if (options.prefix() != null) {
        builder.addParameter("prefix", options.prefix());
      }
      if (options.marker() != null) {
        builder.addParameter("marker", options.marker());
      }
      if (options.delimiter() != null) {
        builder.addParameter("delimiter", options.delimiter());
      }
      JSONObject json = new JSONObject(execute(new HttpGet(builder.build())));
      List<ObjectList.ObjectView> objects = new ArrayList<>();
      JSONArray jsonObjects = json.optJSONArray("objects");
      for (int i = 0; jsonObjects != null && i < jsonObjects.length(); i++) {
        objects.add(new ObjectList.ObjectView(jsonObjects.getJSONObject(i).getString("name")));
      }
      List<String> prefixes = new ArrayList<>();
      JSONArray jsonPrefixes = json.optJSONArray("prefixes");
      for (int i = 0; jsonPrefixes != null && i < jsonPrefixes.length(); i++) {
        prefixes.add(jsonPrefixes.getString(i));
      }
      return new ObjectList(objects, prefixes, json.optBoolean("truncated", false));
    } catch (java.net.URISyntaxException e) {
      throw new OioException(e.getMessage());
    }
  }

  /**
   * The content of the object; the caller closes the stream.
   */
  public InputStream downloadObject(ObjectInfo info) {
    try {
      CloseableHttpResponse response = http.execute(new HttpGet(uri("content/fetch", info.url())));
      if (response.getStatusLine().getStatusCode() != 200) {
        try {
          throw failure(response);
        } finally {
          response.close();
        }
      }
      return response.getEntity().getContent();
    } catch (IOException e) {
      throw new OioSystemException("(500) " + e.getMessage());
    }
  }
}
