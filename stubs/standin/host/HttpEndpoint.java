// Stand-in: the host's HTTP service, on loopback, for runs. It serves the handlers that an
// extension registered with the HttpServiceManager: a request to /service/extension/<name>/... is
// handed to the handler whose path is /<name> (the handler reads the rest from the path info or
// the request URI), and a request to /Microsoft-Server-ActiveSync to the handler of that path, as
// devices call it. GET, POST and OPTIONS go to the handler's doGet, doPost and doOptions; a path
// with no handler answers 404, another method 405. Jetty's servlet container does the HTTP work.
// Port: system property openzal.http.port (default 7071; 0 picks a free one); ExampleHost starts it.
package standin.host;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.HttpServiceManager;

public class HttpEndpoint implements AutoCloseable
{
  private static final String EXTENSION_PATH = "/service/extension";
  private static final String ACTIVESYNC_PATH = "/Microsoft-Server-ActiveSync";

  private final Server          mServer;
  private final ServerConnector mConnector;

  public HttpEndpoint(int port) throws Exception
  {
    mServer = new Server();
    mConnector = new ServerConnector(mServer);
    mConnector.setHost("127.0.0.1");
    mConnector.setPort(port);
    mServer.addConnector(mConnector);
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(new ExtensionServlet(new HttpServiceManager()));
    context.addServlet(holder, EXTENSION_PATH + "/*");
    context.addServlet(holder, ACTIVESYNC_PATH);
    mServer.setHandler(context);
    mServer.start();
  }

  public int getPort()
  {
    return mConnector.getLocalPort();
  }

  @Override
  public void close() throws Exception
  {
    mServer.stop();
  }

  private static class ExtensionServlet extends HttpServlet
  {
    private final HttpServiceManager mHttpServiceManager;

    ExtensionServlet(HttpServiceManager httpServiceManager)
    {
      mHttpServiceManager = httpServiceManager;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      String path = request.getServletPath();
      if (EXTENSION_PATH.equals(path))
      {
        String rest = request.getPathInfo() == null ? "" : request.getPathInfo();
        int end = rest.indexOf('/', 1);
        path = end < 0 ? rest : rest.substring(0, end);
      }
      HttpHandler handler = mHttpServiceManager.getHandler(path);
      if (handler == null)
      {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no handler for " + path);
        return;
      }
      switch (request.getMethod())
      {
        case "GET":
          handler.doGet(request, response);
          break;
        case "POST":
          handler.doPost(request, response);
          break;
        case "OPTIONS":
          handler.doOptions(request, response);
          break;
        default:
          response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      }
    }
  }
}
