// Stand-in: a small replacement of the push notification relay the team chat talks to, on
// loopback, for runs and tests. "POST <base>auth" with a licence order id hands out an access token
// valid for an hour; "POST <base>sendData" with that token takes a batch of device messages and
// answers one entry per message: the message name, or the error status UNAUTHENTICATED for an
// unknown access token. The base URL to configure is the one url() returns.
package standin.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushRelayServer implements AutoCloseable
{
  private static final long sTOKEN_LIFETIME_SECONDS = 3600L;

  private final ObjectMapper                         mMapper = new ObjectMapper();
  private final HttpServer                           mServer;
  private final Set<String>                          mAccessTokens = ConcurrentHashMap.newKeySet();

  /**
   * Listens on the loopback address, on the given port or, with 0, on a free one.
   */
  public PushRelayServer(int port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/auth", this::auth);
    mServer.createContext("/sendData", this::sendData);
    mServer.start();
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("Usage: PushRelayServer <port>");
      System.exit(1);
    }
    PushRelayServer server = new PushRelayServer(Integer.parseInt(args[0]));
    System.out.println("Push relay stand-in at " + server.url());
  }

  public String url()
  {
    return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
  }

  private void auth(HttpExchange exchange) throws IOException
  {
    JsonNode request = mMapper.readTree(exchange.getRequestBody());
    String licenseId = request.path("licenseId").asText("");
    if( !"POST".equals(exchange.getRequestMethod()) || licenseId.isEmpty() )
    {
      send(exchange, 401, mMapper.createObjectNode().put("error", "a licence order id is required"));
      return;
    }
    String token = UUID.randomUUID().toString();
    mAccessTokens.add(token);
    send(exchange, 200, mMapper.createObjectNode().put("token", token).put("expires_in", sTOKEN_LIFETIME_SECONDS));
  }

  private void sendData(HttpExchange exchange) throws IOException
  {
    JsonNode request = mMapper.readTree(exchange.getRequestBody());
    boolean authenticated = mAccessTokens.contains(request.path("token").asText(""));
    ArrayNode results = mMapper.createArrayNode();
    for( JsonNode message : request.path("messages") )
    {
      String deviceToken = message.path("token").asText("");
      ObjectNode result = results.addObject();
      result.put("token", deviceToken);
      if( !authenticated )
      {
        result.putObject("error").put("status", "UNAUTHENTICATED");
      }
      else
      {
        result.put("name", "projects/" + request.path("project").asText("") + "/messages/" + UUID.randomUUID());
      }
    }
    send(exchange, 200, results);
  }

  private void send(HttpExchange exchange, int status, JsonNode body) throws IOException
  {
    byte[] bytes = mMapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try( OutputStream output = exchange.getResponseBody() )
    {
      output.write(bytes);
    }
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }
}
