// Stand-in: a small sproxyd (Scality's key/value REST connector) replacement on loopback for runs
// and tests. It keeps objects in memory, keyed by the path after "/proxy/<driver or alias>/", and
// answers the requests the project's sproxyd client makes: PUT, GET, HEAD and DELETE of an object
// (200 on success, 404 when missing) and GET of the configuration ("/proxy/.conf").
package standin.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Objects live only in this process's memory and vanish when it stops, unlike a real sproxyd,
 * which keeps them on a storage ring; there is no persistence or replication.
 */
public class SproxydServer implements AutoCloseable
{
  private static final class StoredObject
  {
    final byte[] mContent;
    final long   mLastModified;

    StoredObject(byte[] content)
    {
      mContent = content;
      mLastModified = System.currentTimeMillis();
    }
  }

  private final HttpServer                mServer;
  private final Map<String, StoredObject> mObjects = new ConcurrentHashMap<>();

  public SproxydServer(int port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.setExecutor(Executors.newCachedThreadPool());
    mServer.start();
  }

  public String getHost()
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
   * Starts the server on the port given as first argument (81 by default) and keeps running.
   */
  public static void main(String[] args) throws IOException
  {
    SproxydServer server = new SproxydServer(args.length > 0 ? Integer.parseInt(args[0]) : 81);
    System.out.println("sproxyd stand-in listening on " + server.getHost() + ":" + server.getPort());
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
      String path = exchange.getRequestURI().getRawPath();
      if (path.endsWith("/.conf"))
      {
        // Any path ending in "/.conf", under any method, gets this one fixed driver entry, where a
        // real sproxyd reports its own configuration.
        send(exchange, "{\"ring_driver:0\":{\"alias\":\"chord\",\"type\":\"chord\"}}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String[] parts = path.split("/", 4);
      if (parts.length < 4 || !parts[1].equals("proxy") || parts[3].isEmpty())
      {
        exchange.sendResponseHeaders(400, -1);
        return;
      }
      String key = parts[2] + "/" + parts[3];
      switch (exchange.getRequestMethod())
      {
        case "PUT":
          mObjects.put(key, new StoredObject(body));
          exchange.sendResponseHeaders(200, -1);
          return;
        case "DELETE":
          exchange.sendResponseHeaders(mObjects.remove(key) != null ? 200 : 404, -1);
          return;
        default:
          break;
      }
      StoredObject object = mObjects.get(key);
      if (object == null)
      {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(object.mLastModified)));
      if (exchange.getRequestMethod().equals("HEAD"))
      {
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.mContent.length));
        exchange.sendResponseHeaders(200, -1);
        return;
      }
      send(exchange, object.mContent);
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

  private static void send(HttpExchange exchange, byte[] content) throws IOException
  {
    exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
    if (content.length > 0)
    {
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(content);
      }
    }
  }
}
