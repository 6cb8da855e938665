// Stand-in: a small OpenIO replacement on loopback for runs and tests. It keeps accounts,
// containers and objects in memory and answers the proxy requests the OpenIO client stand-in
// (io.openio.sds.Client) and the project's OpenIOClient make ("/v3.0/{ns}/container/...",
// "/v3.0/{ns}/content/...", including delete_many) and the account service's container listing
// ("/v1.0/account/containers"). One port serves both, so proxyPort and accountPort are the same.
package standin.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves each request on one loopback HTTP context: handle reads the path, query and whole body,
 * then picks an action from the last two path segments and runs it against nested in-memory maps
 * of account, container and object. Unknown or failing requests get a JSON body holding a numeric
 * status and a message. The account comes from the acct query value (id for the account listing),
 * the container from ref and the object from path, and a missing account or container value is
 * read as an empty name. Each stored object takes its version from one shared counter seeded from
 * the clock in microseconds, so versions only grow within a run. Nothing is kept past close.
 */
public class OpenIOServer implements AutoCloseable
{
  private static final int CONTAINER_NOT_FOUND = 406;
  private static final int CONTENT_NOT_FOUND = 420;
  private static final int CONTAINER_EXISTS = 433;
  private static final int DEFAULT_MAX = 1000;

  private static final class StoredObject
  {
    final byte[] mContent;
    final long   mVersion;

    StoredObject(byte[] content, long version)
    {
      mContent = content;
      mVersion = version;
    }
  }

  private final HttpServer mServer;
  /**
   * account, then container, then object name.
   */
  private final Map<String, NavigableMap<String, NavigableMap<String, StoredObject>>> mAccounts = new ConcurrentHashMap<>();
  private final AtomicLong mVersions = new AtomicLong(System.currentTimeMillis() * 1000);

  public OpenIOServer(int port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.setExecutor(Executors.newCachedThreadPool());
    mServer.start();
  }

  /**
   * The url to configure, without the port: "http://127.0.0.1".
   */
  public String getUrl()
  {
    return "http://127.0.0.1";
  }

  public int getPort()
  {
    return mServer.getAddress().getPort();
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }

  /**
   * Starts the server on the port given as first argument (6006 by default) and keeps running.
   */
  public static void main(String[] args) throws IOException
  {
    OpenIOServer server = new OpenIOServer(args.length > 0 ? Integer.parseInt(args[0]) : 6006);
    System.out.println("OpenIO stand-in listening on " + server.getUrl() + ":" + server.getPort());
  }

  private NavigableMap<String, NavigableMap<String, StoredObject>> account(String account)
  {
    return mAccounts.computeIfAbsent(account, a -> new ConcurrentSkipListMap<>());
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      byte[] body;
      try (InputStream in = exchange.getRequestBody())
      {
        body = in.readAllBytes();
      }
      if (path.equals("/v1.0/account/containers"))
      {
        JSONArray listing = new JSONArray();
        for (String container : account(query.getOrDefault("id", "")).keySet())
        {
          listing.put(new JSONArray().put(container).put(0).put(0).put(0));
        }
        send(exchange, 200, new JSONObject().put("listing", listing));
        return;
      }
      String[] segments = path.split("/");
      if (segments.length != 5 || !segments[1].equals("v3.0"))
      {
        fail(exchange, 400, 400, "Unknown request " + path);
        return;
      }
      String action = segments[3] + "/" + segments[4];
      NavigableMap<String, NavigableMap<String, StoredObject>> containers = account(query.getOrDefault("acct", ""));
      String containerName = query.getOrDefault("ref", "");
      NavigableMap<String, StoredObject> container = containers.get(containerName);
      String objectName = query.get("path");
      switch (action)
      {
        case "container/create":
          if (containers.putIfAbsent(containerName, new ConcurrentSkipListMap<>()) != null)
          {
            fail(exchange, 409, CONTAINER_EXISTS, "Container already exists");
            return;
          }
          send(exchange, 201, null);
          return;
        case "content/create":
          // The container is created with its first object.
          container = containers.computeIfAbsent(containerName, c -> new ConcurrentSkipListMap<>());
          container.put(objectName, new StoredObject(body, mVersions.incrementAndGet()));
          send(exchange, 201, null);
          return;
        default:
          break;
      }
      if (container == null)
      {
        fail(exchange, 404, CONTAINER_NOT_FOUND, "Container not found");
        return;
      }
      switch (action)
      {
        case "container/show":
          send(exchange, 200, new JSONObject().put("objects", container.size()));
          return;
        case "container/destroy":
          if (!container.isEmpty())
          {
            fail(exchange, 409, 438, "Container not empty");
            return;
          }
          containers.remove(containerName);
          send(exchange, 204, null);
          return;
        case "container/list":
          list(exchange, container, query);
          return;
        case "content/delete_many":
          deleteMany(exchange, container, new JSONObject(new String(body, StandardCharsets.UTF_8)));
          return;
        default:
          break;
      }
      StoredObject object = objectName == null ? null : container.get(objectName);
      if (object == null)
      {
        fail(exchange, 404, CONTENT_NOT_FOUND, "Content not found");
        return;
      }
      switch (action)
      {
        case "content/show":
          send(exchange, 200, new JSONObject().put("size", object.mContent.length).put("version", object.mVersion)
            .put("deleted", false));
          return;
        case "content/fetch":
          exchange.sendResponseHeaders(200, object.mContent.length == 0 ? -1 : object.mContent.length);
          try (OutputStream out = exchange.getResponseBody())
          {
            out.write(object.mContent);
          }
          return;
        case "content/delete":
          container.remove(objectName);
          send(exchange, 204, null);
          return;
        default:
          fail(exchange, 400, 400, "Unknown request " + path);
      }
    }
    catch (Exception e)
    {
      fail(exchange, 500, 500, String.valueOf(e.getMessage()));
    }
    finally
    {
      exchange.close();
    }
  }

  /**
   * The objects after the marker whose name starts with the prefix, at most "max" of them. With a
   * delimiter, names that go on past it are gathered into prefixes, which do not count.
   */
  private void list(HttpExchange exchange, NavigableMap<String, StoredObject> container, Map<String, String> query)
    throws IOException
  {
    String prefix = query.getOrDefault("prefix", "");
    String delimiter = query.get("delimiter");
    String marker = query.get("marker");
    int max = query.containsKey("max") ? Integer.parseInt(query.get("max")) : DEFAULT_MAX;
    JSONArray objects = new JSONArray();
    TreeSet<String> prefixes = new TreeSet<>();
    boolean truncated = false;
    NavigableMap<String, StoredObject> candidates = marker == null ? container : container.tailMap(marker, false);
    for (Map.Entry<String, StoredObject> entry : candidates.entrySet())
    {
      String name = entry.getKey();
      if (!name.startsWith(prefix))
      {
        continue;
      }
      if (delimiter != null && !delimiter.isEmpty())
      {
        int at = name.indexOf(delimiter, prefix.length());
        if (at >= 0)
        {
          prefixes.add(name.substring(0, at + delimiter.length()));
          continue;
        }
      }
      if (objects.length() >= max)
      {
        truncated = true;
        break;
      }
      objects.put(new JSONObject().put("name", name).put("size", entry.getValue().mContent.length)
        .put("version", entry.getValue().mVersion));
    }
    send(exchange, 200, new JSONObject().put("objects", objects).put("prefixes", new JSONArray(prefixes))
      .put("truncated", truncated));
  }

  private void deleteMany(HttpExchange exchange, NavigableMap<String, StoredObject> container, JSONObject request)
    throws IOException
  {
    JSONArray results = new JSONArray();
    JSONArray contents = request.optJSONArray("contents");
    for (int i = 0; contents != null && i < contents.length(); i++)
    {
      String name = contents.getJSONObject(i).getString("name");
      if (container.remove(name) != null)
      {
        results.put(new JSONObject().put("name", name).put("status", 204).put("message", "ok"));
      }
      else
      {
        results.put(new JSONObject().put("name", name).put("status", CONTENT_NOT_FOUND).put("message", "Content not found"));
      }
    }
    send(exchange, 200, new JSONObject().put("contents", results));
  }

  private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException
  {
    if (json == null)
    {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private static void fail(HttpExchange exchange, int httpStatus, int status, String message) throws IOException
  {
    send(exchange, httpStatus, new JSONObject().put("status", status).put("message", message));
  }

  private static Map<String, String> parseQuery(String rawQuery)
  {
    Map<String, String> query = new LinkedHashMap<>();
    if (rawQuery == null || rawQuery.isEmpty())
    {
      return query;
    }
    for (String pair : rawQuery.split("&"))
    {
      int equals = pair.indexOf('=');
      String name = equals < 0 ? pair : pair.substring(0, equals);
      String value = equals < 0 ? "" : pair.substring(equals + 1);
      query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return query;
  }
}
