// Stand-in: the update server, on loopback for runs and tests. It answers the update check (a POST
// of a JSON object carrying the running "version") with the latest version it offers and where
// that version is downloaded from; both are its settings. A request without a version is refused
// with status 400. Runs: java standin.update.UpdateServer <port> <latestVersion> [downloadUrl];
// the program reaches it through the "check_update" URL of urls.json.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer implements AutoCloseable
{
  public static final String PATH = "/checkUpdate";

  private final HttpServer mServer;
  private final String     mLatestVersion;
  private final String     mDownloadUrl;

  /**
   * Port 0 picks a free one.
   */
  public UpdateServer(int port, String latestVersion, String downloadUrl) throws IOException
  {
    mLatestVersion = latestVersion;
    mDownloadUrl = downloadUrl;
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext(PATH, this::handle);
    mServer.start();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      if (!"POST".equals(exchange.getRequestMethod()))
      {
        send(exchange, 405, "{\"error\":\"POST only\"}");
        return;
      }
      JSONObject request;
      try
      {
        request = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
      }
      catch (JSONException e)
      {
        send(exchange, 400, "{\"error\":\"invalid JSON\"}");
        return;
      }
      if (request.optString("version", "").isEmpty())
      {
        send(exchange, 400, "{\"error\":\"missing version\"}");
        return;
      }
      JSONObject answer = new JSONObject();
      answer.put("latestVersion", mLatestVersion);
      if (mDownloadUrl != null && !mDownloadUrl.isEmpty())
      {
        answer.put("downloadUrl", mDownloadUrl);
      }
      send(exchange, 200, answer.toString());
    }
    finally
    {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("Usage: UpdateServer <port> <latestVersion> [downloadUrl]");
      System.exit(1);
    }
    UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "");
    System.out.println("Update server stand-in at " + server.getUrl());
  }
}
