// Stand-in: a small document server (an online office suite reached through WOPI) on loopback for
// runs and tests. It answers what the docs module asks of a document server: the discovery
// document (/hosting/discovery), its version (/hosting/capabilities), its load figures
// (/lool/getMetrics), and the conversion of a document to PDF (/lool/convert-to/pdf, the text of
// the document laid out on PDF pages). Opening the editor page (/loleaflet/dist/loleaflet.html)
// reads the document through WOPI (file info, then content) the way an editor does; a save
// (/standin/save, the new content as body) writes it back through WOPI. There is no editing user
// interface and no tile rendering over websockets.
package standin.docs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.tika.Tika;

/**
 * Documents are recorded when opened but never dropped, so the open-document counts that metrics
 * reports only grow, unlike Collabora Online, which counts only documents still open.
 */
public class DocumentServer implements AutoCloseable
{
  public static final String VERSION = "6.4.10";

  /**
   * Content type and extension of each document kind offered in the discovery document.
   */
  private static final String[][] sAPPS = {
    {"application/vnd.oasis.opendocument.text", "odt"},
    {"application/vnd.oasis.opendocument.spreadsheet", "ods"},
    {"application/vnd.oasis.opendocument.presentation", "odp"},
    {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"},
    {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"},
    {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"},
    {"application/msword", "doc"},
    {"application/vnd.ms-excel", "xls"},
    {"text/plain", "txt"}
  };

  private final HttpServer          mServer;
  /**
   * The documents opened, by WOPI address: their last known file info.
   */
  private final Map<String, String> mOpenDocuments = new ConcurrentHashMap<>();
  private final Tika                mTika = new Tika();

  public DocumentServer(int port) throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.setExecutor(Executors.newCachedThreadPool());
    mServer.start();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + getPort();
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
   * Starts the server on the port given as first argument (9980 by default) and keeps running.
   */
  public static void main(String[] args) throws IOException
  {
    DocumentServer server = new DocumentServer(args.length > 0 ? Integer.parseInt(args[0]) : 9980);
    System.out.println("document server stand-in listening on " + server.getUrl());
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      if ("/hosting/discovery".equals(path))
      {
        reply(exchange, 200, "text/xml", discovery().getBytes(StandardCharsets.UTF_8));
      }
      else if ("/hosting/capabilities".equals(path))
      {
        reply(exchange, 200, "application/json",
          ("{\"productName\":\"stand-in\",\"productVersion\":\"" + VERSION + "\",\"convert-to\":{\"available\":true}}").getBytes(StandardCharsets.UTF_8));
      }
      else if ("/lool/getMetrics".equals(path))
      {
        reply(exchange, 200, "text/plain", metrics().getBytes(StandardCharsets.UTF_8));
      }
      else if ("/lool/convert-to/pdf".equals(path) && "POST".equals(exchange.getRequestMethod()))
      {
        reply(exchange, 200, "application/pdf", toPdf(multipartPart(exchange, "data")));
      }
      else if ("/loleaflet/dist/loleaflet.html".equals(path))
      {
        String fileInfo = open(query.get("WOPISrc"), query.get("access_token"));
        reply(exchange, 200, "text/html",
          ("<html><body><pre id=\"fileinfo\">" + fileInfo + "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
      }
      else if ("/standin/save".equals(path) && "POST".equals(exchange.getRequestMethod()))
      {
        byte[] content;
        try (InputStream in = exchange.getRequestBody())
        {
          content = IOUtils.toByteArray(in);
        }
        int status = save(query.get("WOPISrc"), query.get("access_token"), content);
        reply(exchange, status, "text/plain", new byte[0]);
      }
      else
      {
        reply(exchange, 404, "text/plain", new byte[0]);
      }
    }
    catch (Exception e)
    {
      reply(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
    }
  }

  private String discovery()
  {
    StringBuilder xml = new StringBuilder();
    // The discovery document has no proof-key element, so a host cannot check WOPI proof keys
    // against it.
    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wopi-discovery>\n<net-zone name=\"external-http\">\n");
    String editor = getUrl() + "/loleaflet/dist/loleaflet.html?";
    for (String[] app : sAPPS)
    {
      xml.append("<app name=\"").append(app[0]).append("\">\n");
      xml.append("<action name=\"view\" ext=\"").append(app[1]).append("\" urlsrc=\"").append(editor).append("\"/>\n");
      xml.append("<action name=\"edit\" ext=\"").append(app[1]).append("\" urlsrc=\"").append(editor).append("\"/>\n");
      xml.append("</app>\n");
    }
    xml.append("</net-zone>\n</wopi-discovery>\n");
    return xml.toString();
  }

  /**
   * Only four metrics are given, with memory figures taken from this JVM, where Collabora Online
   * reports many more.
   */
  private String metrics()
  {
    Runtime runtime = Runtime.getRuntime();
    return "global_host_system_memory_bytes " + runtime.maxMemory() + "\n"
      + "global_memory_used_bytes " + (runtime.totalMemory() - runtime.freeMemory()) + "\n"
      + "document_all_count " + mOpenDocuments.size() + "\n"
      + "document_all_views_all_count " + mOpenDocuments.size() + "\n";
  }

  /**
   * Reads the file info and the content of a document, as an editor does when it opens one.
   */
  private String open(String wopiSrc, String token) throws IOException
  {
    String fileInfo = new String(wopiGet(wopiSrc, token), StandardCharsets.UTF_8);
    wopiGet(wopiSrc + "/contents", token);
    mOpenDocuments.put(wopiSrc, fileInfo);
    return fileInfo;
  }

  /**
   * Writes a new content of a document, as an editor does when its user saves.
   */
  private int save(String wopiSrc, String token, byte[] content) throws Exception
  {
    // The save sends no X-WOPI-Override header, which a WOPI PutFile request carries with the
    // value PUT, and no X-LOOL-WOPI-Timestamp, so the host cannot detect a conflicting change.
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Content-Type", "application/octet-stream");
    headers.put("X-LOOL-WOPI-IsModifiedByUser", "true");
    headers.put("X-LOOL-WOPI-IsAutosave", "false");
    headers.put("X-LOOL-WOPI-SHA384", Hex.encodeHexString(MessageDigest.getInstance("SHA-384").digest(content)));
    HttpURLConnection connection = (HttpURLConnection) new URL(withToken(wopiSrc + "/contents", token)).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setFixedLengthStreamingMode(content.length);
    for (Map.Entry<String, String> header : headers.entrySet())
    {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    try (OutputStream out = connection.getOutputStream())
    {
      out.write(content);
    }
    int status = connection.getResponseCode();
    connection.disconnect();
    return status;
  }

  private static byte[] wopiGet(String url, String token) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(withToken(url, token)).openConnection();
    try (InputStream in = connection.getInputStream())
    {
      return IOUtils.toByteArray(in);
    }
    finally
    {
      connection.disconnect();
    }
  }

  private static String withToken(String url, String token) throws IOException
  {
    return url + (url.contains("?") ? "&" : "?") + "access_token=" + java.net.URLEncoder.encode(token, "UTF-8");
  }

  /**
   * The text of the document, laid out on PDF pages, one line of text a line of the page.
   */
  private byte[] toPdf(byte[] document) throws Exception
  {
    String text = mTika.parseToString(new ByteArrayInputStream(document));
    try (PDDocument pdf = new PDDocument())
    {
      PDPageContentStream stream = null;
      int linesLeft = 0;
      for (String line : text.split("\r?\n"))
      {
        if (linesLeft == 0)
        {
          if (stream != null)
          {
            stream.endText();
            stream.close();
          }
          PDPage page = new PDPage();
          pdf.addPage(page);
          stream = new PDPageContentStream(pdf, page);
          stream.beginText();
          stream.setFont(PDType1Font.HELVETICA, 11);
          stream.setLeading(14);
          stream.newLineAtOffset(50, 740);
          linesLeft = 50;
        }
        // Characters outside printable ASCII become "?", and pages hold only the extracted text,
        // not the document's own layout as a real conversion does.
        stream.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
        stream.newLine();
        linesLeft--;
      }
      if (stream == null)
      {
        pdf.addPage(new PDPage());
      }
      else
      {
        stream.endText();
        stream.close();
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      pdf.save(out);
      return out.toByteArray();
    }
  }

  /**
   * The body of the named part of a multipart/form-data request.
   */
  private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException
  {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    byte[] body;
    try (InputStream in = exchange.getRequestBody())
    {
      body = IOUtils.toByteArray(in);
    }
    if (contentType == null || !contentType.contains("boundary="))
    {
      return body;
    }
    String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
    byte[] delimiter = boundary.getBytes(StandardCharsets.ISO_8859_1);
    int start = indexOf(body, delimiter, 0);
    while (start >= 0)
    {
      int headersStart = start + delimiter.length + 2;
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
      int next = indexOf(body, delimiter, headersStart);
      if (headersEnd < 0 || next < 0)
      {
        break;
      }
      String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
      if (headers.contains("name=\"" + name + "\""))
      {
        int contentStart = headersEnd + 4;
        int contentEnd = next - 2;
        byte[] part = new byte[contentEnd - contentStart];
        System.arraycopy(body, contentStart, part, 0, part.length);
        return part;
      }
      start = next;
    }
    throw new IOException("No part named " + name);
  }

  private static int indexOf(byte[] data, byte[] pattern, int from)
  {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++)
    {
      for (int j = 0; j < pattern.length; j++)
      {
        if (data[i + j] != pattern[j])
        {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  private static Map<String, String> parseQuery(String rawQuery) throws IOException
  {
    Map<String, String> query = new HashMap<>();
    if (rawQuery == null)
    {
      return query;
    }
    for (String parameter : rawQuery.split("&"))
    {
      int separator = parameter.indexOf('=');
      if (separator > 0)
      {
        query.put(URLDecoder.decode(parameter.substring(0, separator), "UTF-8"),
          URLDecoder.decode(parameter.substring(separator + 1), "UTF-8"));
      }
    }
    return query;
  }

  private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0)
    {
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    }
    exchange.close();
  }
}
