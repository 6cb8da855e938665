// Stand-in: a small OpenStack Swift replacement on loopback for runs and tests. It keeps containers
// and objects in memory and answers what the JOSS client and the project's SwiftClient send: basic
// authentication ("/auth/v1.0", any user and key), account and container listings (JSON or plain
// text, with prefix, marker, limit and delimiter), container create/head/delete, object
// put/get/head/delete and server-side copy (X-Copy-From), and bulk delete ("?bulk-delete").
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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Containers and objects live only in memory and are lost when the server stops, unlike real
 * Swift, which persists them; only the object bytes are kept, with no content type or metadata.
 */
public class SwiftServer implements AutoCloseable
{
  private static final class StoredObject
  {
    final byte[] mContent;
    final String mETag;
    final long   mLastModified;

    StoredObject(byte[] content) throws IOException
    {
      mContent = content;
      mETag = md5Hex(content);
      mLastModified = System.currentTimeMillis();
    }
  }

  private final HttpServer mServer;
  /**
   * One token is made per server and stays valid until it stops, whereas Swift's tokens expire and
   * are issued per login.
   */
  private final String     mToken = UUID.randomUUID().toString();
  private final NavigableMap<String, NavigableMap<String, StoredObject>> mContainers = new ConcurrentSkipListMap<>();

  public SwiftServer(int port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.setExecutor(Executors.newCachedThreadPool());
    mServer.start();
  }

  /**
   * The authentication url to configure, e.g. "http://127.0.0.1:8080/auth/v1.0".
   */
  public String getAuthUrl()
  {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/auth/v1.0";
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }

  /**
   * Starts the server on the port given as first argument (8080 by default) and keeps running.
   */
  public static void main(String[] args) throws IOException
  {
    SwiftServer server = new SwiftServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Swift stand-in listening, authentication url " + server.getAuthUrl());
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      byte[] body;
      try (InputStream in = exchange.getRequestBody())
      {
        body = in.readAllBytes();
      }
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      if (path.endsWith("/auth/v1.0"))
      {
        String user = exchange.getRequestHeaders().getFirst("X-Auth-User");
        String account = user == null ? "test" : user.replaceAll("[^A-Za-z0-9_]", "_");
        exchange.getResponseHeaders().set("X-Storage-Url",
          "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/AUTH_" + account);
        exchange.getResponseHeaders().set("X-Auth-Token", mToken);
        exchange.getResponseHeaders().set("X-Storage-Token", mToken);
        exchange.sendResponseHeaders(200, -1);
        return;
      }
      if (!mToken.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token")))
      {
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      if (query.containsKey("bulk-delete"))
      {
        bulkDelete(exchange, new String(body, StandardCharsets.UTF_8));
        return;
      }
      // "/v1/AUTH_account[/container[/object]]"
      String[] parts = path.split("/", 5);
      String container = parts.length > 3 ? parts[3] : "";
      String object = parts.length > 4 ? parts[4] : "";
      if (container.isEmpty())
      {
        account(exchange, method, query);
      }
      else if (object.isEmpty())
      {
        container(exchange, method, container, query);
      }
      else
      {
        object(exchange, method, container, object, body);
      }
    }
    catch (Exception e)
    {
      exchange.sendResponseHeaders(500, -1);
    }
    finally
    {
      exchange.close();
    }
  }

  private void account(HttpExchange exchange, String method, Map<String, String> query) throws IOException
  {
    exchange.getResponseHeaders().set("X-Account-Container-Count", String.valueOf(mContainers.size()));
    // The object count and bytes used are always "0" here, while Swift reports the account's real
    // totals.
    exchange.getResponseHeaders().set("X-Account-Object-Count", "0");
    exchange.getResponseHeaders().set("X-Account-Bytes-Used", "0");
    if (method.equals("HEAD") || method.equals("POST"))
    {
      exchange.sendResponseHeaders(204, -1);
      return;
    }
    JSONArray json = new JSONArray();
    StringBuilder text = new StringBuilder();
    String prefix = query.getOrDefault("prefix", "");
    String marker = query.getOrDefault("marker", "");
    int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10000;
    for (Map.Entry<String, NavigableMap<String, StoredObject>> entry : mContainers.tailMap(marker, false).entrySet())
    {
      if (json.length() >= limit)
      {
        break;
      }
      if (entry.getKey().startsWith(prefix))
      {
        long bytes = entry.getValue().values().stream().mapToLong(o -> o.mContent.length).sum();
        json.put(new JSONObject().put("name", entry.getKey()).put("count", entry.getValue().size()).put("bytes", bytes));
        text.append(entry.getKey()).append('\n');
      }
    }
    sendListing(exchange, query, json, text.toString());
  }

  private void container(HttpExchange exchange, String method, String name, Map<String, String> query)
    throws IOException
  {
    NavigableMap<String, StoredObject> container = mContainers.get(name);
    switch (method)
    {
      case "PUT":
        boolean created = mContainers.putIfAbsent(name, new ConcurrentSkipListMap<>()) == null;
        exchange.sendResponseHeaders(created ? 201 : 202, -1);
        return;
      case "POST":
        exchange.sendResponseHeaders(container == null ? 404 : 204, -1);
        return;
      default:
        break;
    }
    if (container == null)
    {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    switch (method)
    {
      case "HEAD":
        exchange.getResponseHeaders().set("X-Container-Object-Count", String.valueOf(container.size()));
        exchange.getResponseHeaders().set("X-Container-Bytes-Used",
          String.valueOf(container.values().stream().mapToLong(o -> o.mContent.length).sum()));
        exchange.sendResponseHeaders(204, -1);
        return;
      case "DELETE":
        if (!container.isEmpty())
        {
          exchange.sendResponseHeaders(409, -1);
          return;
        }
        mContainers.remove(name);
        exchange.sendResponseHeaders(204, -1);
        return;
      case "GET":
        listObjects(exchange, container, query);
        return;
      default:
        exchange.sendResponseHeaders(405, -1);
    }
  }

  /**
   * The objects after the marker whose name starts with the prefix; with a delimiter, names that
   * go on past it after the prefix are gathered into one "subdir" entry each.
   */
  private void listObjects(HttpExchange exchange, NavigableMap<String, StoredObject> container,
    Map<String, String> query) throws IOException
  {
    String prefix = query.getOrDefault("prefix", "");
    String marker = query.getOrDefault("marker", "");
    String delimiter = query.get("delimiter");
    int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10000;
    JSONArray json = new JSONArray();
    StringBuilder text = new StringBuilder();
    TreeSet<String> subdirs = new TreeSet<>();
    for (Map.Entry<String, StoredObject> entry : container.tailMap(marker, false).entrySet())
    {
      String name = entry.getKey();
      if (!name.startsWith(prefix))
      {
        continue;
      }
      if (json.length() >= limit)
      {
        break;
      }
      if (delimiter != null && !delimiter.isEmpty())
      {
        int at = name.indexOf(delimiter, prefix.length());
        if (at >= 0)
        {
          String subdir = name.substring(0, at + delimiter.length());
          if (subdirs.add(subdir))
          {
            json.put(new JSONObject().put("subdir", subdir));
            text.append(subdir).append('\n');
          }
          continue;
        }
      }
      StoredObject object = entry.getValue();
      // Every listed object has the content type "application/octet-stream", because the
      // Content-Type sent on upload is not stored, unlike Swift, which lists the stored type.
      json.put(new JSONObject().put("name", name).put("bytes", object.mContent.length).put("hash", object.mETag)
        .put("content_type", "application/octet-stream").put("last_modified", isoDate(object.mLastModified)));
      text.append(name).append('\n');
    }
    sendListing(exchange, query, json, text.toString());
  }

  private void object(HttpExchange exchange, String method, String containerName, String name, byte[] body)
    throws IOException
  {
    NavigableMap<String, StoredObject> container = mContainers.get(containerName);
    if (container == null)
    {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    switch (method)
    {
      case "PUT":
        String copyFrom = exchange.getRequestHeaders().getFirst("X-Copy-From");
        StoredObject stored;
        if (copyFrom != null)
        {
          String[] source = URLDecoder.decode(copyFrom, StandardCharsets.UTF_8).replaceFirst("^/", "").split("/", 2);
          NavigableMap<String, StoredObject> sourceContainer = mContainers.get(source[0]);
          StoredObject sourceObject = sourceContainer == null || source.length < 2 ? null : sourceContainer.get(source[1]);
          if (sourceObject == null)
          {
            exchange.sendResponseHeaders(404, -1);
            return;
          }
          stored = new StoredObject(sourceObject.mContent);
        }
        else
        {
          // Only the body is kept: the request's Content-Type and X-Object-Meta-* headers are
          // ignored, whereas Swift stores and returns them.
          stored = new StoredObject(body);
        }
        container.put(name, stored);
        exchange.getResponseHeaders().set("ETag", stored.mETag);
        exchange.sendResponseHeaders(201, -1);
        return;
      case "POST":
        // Answers 202 for an existing object but stores none of the sent metadata, unlike Swift,
        // where POST replaces the object's metadata.
        exchange.sendResponseHeaders(container.containsKey(name) ? 202 : 404, -1);
        return;
      default:
        break;
    }
    StoredObject object = container.get(name);
    if (object == null)
    {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    switch (method)
    {
      case "DELETE":
        container.remove(name);
        exchange.sendResponseHeaders(204, -1);
        return;
      case "HEAD":
      case "GET":
        exchange.getResponseHeaders().set("ETag", object.mETag);
        exchange.getResponseHeaders().set("Last-Modified", httpDate(object.mLastModified));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (method.equals("HEAD"))
        {
          exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.mContent.length));
          exchange.sendResponseHeaders(200, -1);
          return;
        }
        // Always sends the whole object with 200, because a Range header is ignored, while Swift
        // answers ranged requests with 206 and the part asked for.
        exchange.sendResponseHeaders(200, object.mContent.length == 0 ? -1 : object.mContent.length);
        try (OutputStream out = exchange.getResponseBody())
        {
          out.write(object.mContent);
        }
        return;
      default:
        exchange.sendResponseHeaders(405, -1);
    }
  }

  /**
   * The body names one "container/object" a line. Missing objects count as not found, not as
   * errors.
   */
  private void bulkDelete(HttpExchange exchange, String body) throws IOException
  {
    int deleted = 0;
    int notFound = 0;
    for (String line : body.split("\n"))
    {
      String path = URLDecoder.decode(line.trim(), StandardCharsets.UTF_8).replaceFirst("^/", "");
      if (path.isEmpty())
      {
        continue;
      }
      String[] parts = path.split("/", 2);
      NavigableMap<String, StoredObject> container = mContainers.get(parts[0]);
      if (parts.length == 1)
      {
        // A container that still holds objects is counted as not found here, while Swift's bulk
        // delete reports it as a 409 error in the Errors list.
        if (container != null && container.isEmpty())
        {
          mContainers.remove(parts[0]);
          deleted++;
        }
        else
        {
          notFound++;
        }
      }
      else if (container != null && container.remove(parts[1]) != null)
      {
        deleted++;
      }
      else
      {
        notFound++;
      }
    }
    send(exchange, 200, new JSONObject().put("Number Deleted", deleted).put("Number Not Found", notFound)
      .put("Errors", new JSONArray()).put("Response Status", "200 OK").put("Response Body", "").toString(),
      "application/json");
  }

  private static void sendListing(HttpExchange exchange, Map<String, String> query, JSONArray json, String text)
    throws IOException
  {
    String accept = exchange.getRequestHeaders().getFirst("Accept");
    if ("json".equals(query.get("format")) || (accept != null && accept.contains("json")))
    {
      send(exchange, 200, json.toString(), "application/json; charset=utf-8");
    }
    else if (text.isEmpty())
    {
      exchange.sendResponseHeaders(204, -1);
    }
    else
    {
      send(exchange, 200, text, "text/plain; charset=utf-8");
    }
  }

  private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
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

  private static String md5Hex(byte[] content) throws IOException
  {
    try
    {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(content))
      {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  private static String isoDate(long millis)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static String httpDate(long millis)
  {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(millis));
  }
}
