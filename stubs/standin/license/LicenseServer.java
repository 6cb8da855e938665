// Stand-in: the license server, on loopback for runs and tests. It always refuses: every request
// (an ISP renewal, an activation code request) is answered {"valid": false, "error": "refused"},
// with no renewal key and no activation code. Runs: java standin.license.LicenseServer <port>; the
// program reaches it through the "isp_check" and "activation_code" URLs of urls.json.
package standin.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer implements AutoCloseable
{
  private static final byte[] sREFUSAL = "{\"valid\":false,\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);

  private final HttpServer mServer;

  /**
   * Port 0 picks a free one.
   */
  public LicenseServer(int port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try (InputStream in = exchange.getRequestBody())
    {
      in.readAllBytes();
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(200, sREFUSAL.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(sREFUSAL);
      }
    }
    finally
    {
      exchange.close();
    }
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }

  public static void main(String[] args) throws Exception
  {
    LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("License server stand-in at " + server.getUrl());
  }
}
