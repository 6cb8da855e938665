/*
 * Starts the program as the example host would, with a document server and an HTTP endpoint, and
 * drives a docs editing session from start to finish. A new empty drive document is created
 * through the host's SOAP handler. Its drive URL is opened through the wopi-proxy route, which
 * redirects to the editor. Content is then saved back, either through the document server or by
 * posting to the WOPI contents route directly. The tests read the content back through the drive
 * route and, in the first test, also as a PDF preview.
 */
package com.jalretia.modules.docs;

import com.jalretia.boot.JalretiaExtension;
import com.jalretia.boot.ProgramUnderTest;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Account;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import standin.docs.DocumentServer;
import standin.host.HttpEndpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started as the example host starts it, with a server of the directory running the
 * docs service: a new drive document is opened for editing through the program's route, saved back
 * by the document server, and previewed as PDF.
 */
class DocsEditTest
{
  // a domain of its own, as the drive database outlives the run
  private static final String DOMAIN = "docs-" + UUID.randomUUID() + ".example.com";
  /**
   * The writer account is created by the startup script, and each test looks it up by this name.
   */
  private static final String WRITER = "writer@" + DOMAIN;

  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;
  private static DocumentServer    sDocumentServer;
  private static HttpEndpoint      sHttpEndpoint;
  private final HttpClient         mClient = HttpClient.newHttpClient();

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 is passed, and the port actually in use is read back with getPort when the URLs are
    // built.
    sDocumentServer = new DocumentServer(0);
    sHttpEndpoint = new HttpEndpoint(0);
    // The script names the domain and the writer to create, and enables the docs service on
    // localhost. The key-value pairs after it point the docs module at the document server and set
    // the WOPI URL to the HTTP endpoint's extension path.
    sExtension = ProgramUnderTest.start(sDir, DOMAIN + "\n" + WRITER + "\nattr localhost +zimbraServiceEnabled docs\n", "docs_server_protocol", "http", "docs_server_port", String.valueOf(sDocumentServer.getPort()), "docs_wopi_url", "http://127.0.0.1:" + sHttpEndpoint.getPort() + "/service/extension/wopi");
  }

  @AfterAll
  static void stop() throws Exception
  {
    if (sExtension != null)
    {
      sExtension.shutdown();
    }
    sHttpEndpoint.close();
    sDocumentServer.close();
  }

  /**
   * Reads every response body as bytes, so the same helper serves the text answers and the PDF
   * preview.
   */
  private HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception
  {
    return mClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  @Test
  void aNewDriveDocumentIsOpenedForEditingSavedBackAndPreviewedAsPdf() throws Exception
  {
    Account writer = new ProvisioningImp().getAccountByName(WRITER);
    SoapResponse created = new SoapResponse(new QName("CreateNewDriveEmptyDocumentResponse", "urn:zimbraMail"));
    ZimbraExceptionContainer error = new ZimbraExceptionContainer();
    // Creates the empty document as the writer through the host's SOAP handler; any failure is
    // left in the exception container instead of being thrown.
    new SoapServiceManager().getHandler(new QName("CreateNewDriveEmptyDocumentRequest", "urn:zimbraMail")).handleRequest(
      new ZimbraContext("CreateNewDriveEmptyDocumentRequest", Map.of("fileName", "minutes.odt"), null, writer.getId(), null, "127.0.0.1", null),
      created, error);
    assertNull(error.getException());
    // The new node's id, taken from the SOAP response, completes the drive URL of the document.
    String drive = "http://127.0.0.1:" + sHttpEndpoint.getPort() + "/service/extension/drive/" + created.getNodes().get(0).getValue("nodeId");
    // the host's login cookie
    String cookie = "ZM_AUTH_TOKEN=" + new AuthProvider().createAuthToken(writer).getEncoded();

    // The same path under wopi-proxy, sent with the login cookie, answers with a 307 redirect
    // whose Location is the editor's URL.
    HttpResponse<byte[]> redirect = send(HttpRequest.newBuilder(URI.create(drive.replace("/drive/", "/wopi-proxy/drive/"))).header("Cookie", cookie));
    assertEquals(307, redirect.statusCode());
    String editor = redirect.headers().firstValue("Location").orElseThrow();
    // the document server reads the file info and the content through WOPI
    assertTrue(new String(send(HttpRequest.newBuilder(URI.create(editor))).body(), StandardCharsets.UTF_8).contains("\"BaseFileName\":\"minutes.odt\""));
    // The editor URL's query is passed on to the document server's save route, which writes the
    // posted text back to the drive.
    HttpResponse<byte[]> saved = send(HttpRequest.newBuilder(URI.create(sDocumentServer.getUrl() + "/standin/save?" + URI.create(editor).getRawQuery()))
      .POST(HttpRequest.BodyPublishers.ofString("Minutes of the meeting")));
    assertEquals(200, saved.statusCode());

    assertEquals("Minutes of the meeting", new String(send(HttpRequest.newBuilder(URI.create(drive)).header("Cookie", cookie)).body(), StandardCharsets.UTF_8));
    // preview=2 asks the drive route for a rendering that PDFBox must be able to load; the test
    // then looks for the saved text in it.
    try (PDDocument pdf = PDDocument.load(new ByteArrayInputStream(send(HttpRequest.newBuilder(URI.create(drive + "?preview=2")).header("Cookie", cookie)).body())))
    {
      assertTrue(new PDFTextStripper().getText(pdf).contains("Minutes of the meeting"));
    }
    // no WOPI token, no document
    assertEquals(401, send(HttpRequest.newBuilder(URI.create(drive.replace("/drive/", "/wopi/drive/")))).statusCode());
  }

  @Test
  void aSaveThatSendsBackTheFileInfoModificationTimeIsWritten() throws Exception
  {
    Account writer = new ProvisioningImp().getAccountByName(WRITER);
    SoapResponse created = new SoapResponse(new QName("CreateNewDriveEmptyDocumentResponse", "urn:zimbraMail"));
    ZimbraExceptionContainer error = new ZimbraExceptionContainer();
    new SoapServiceManager().getHandler(new QName("CreateNewDriveEmptyDocumentRequest", "urn:zimbraMail")).handleRequest(
      new ZimbraContext("CreateNewDriveEmptyDocumentRequest", Map.of("fileName", "agenda.odt"), null, writer.getId(), null, "127.0.0.1", null),
      created, error);
    assertNull(error.getException());
    String drive = "http://127.0.0.1:" + sHttpEndpoint.getPort() + "/service/extension/drive/" + created.getNodes().get(0).getValue("nodeId");
    String cookie = "ZM_AUTH_TOKEN=" + new AuthProvider().createAuthToken(writer).getEncoded();

    // Only the redirect's Location header is needed here: it is the editor URL, which carries
    // WOPISrc and access_token in its query.
    String editor = send(HttpRequest.newBuilder(URI.create(drive.replace("/drive/", "/wopi-proxy/drive/"))).header("Cookie", cookie))
      .headers().firstValue("Location").orElseThrow();
    String fileInfo = new String(send(HttpRequest.newBuilder(URI.create(editor))).body(), StandardCharsets.UTF_8);
    // The file info gives LastModifiedTime as a quoted string; the capture group takes it as it is
    // written.
    Matcher modified = Pattern.compile("\"LastModifiedTime\":\"([^\"]+)\"").matcher(fileInfo);
    assertTrue(modified.find());
    Map<String, String> query = new java.util.HashMap<>();
    // The query is split on "&" and then on the first "=", and each value is URL-decoded, so
    // WOPISrc becomes a usable URL.
    for (String pair : URI.create(editor).getRawQuery().split("&"))
    {
      String[] keyValue = pair.split("=", 2);
      query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
    }
    // the editor saves with the modification time that the file info gave it
    String content = "Agenda of the meeting";
    // The access token was decoded above, so it is encoded again before it goes back into a query
    // string.
    HttpResponse<byte[]> saved = send(HttpRequest.newBuilder(URI.create(query.get("WOPISrc") + "/contents?access_token="
        + java.net.URLEncoder.encode(query.get("access_token"), StandardCharsets.UTF_8)))
      .header("X-LOOL-WOPI-Timestamp", modified.group(1))
      .header("X-LOOL-WOPI-SHA384", DigestUtils.sha384Hex(content))
      .POST(HttpRequest.BodyPublishers.ofString(content)));
    assertEquals(200, saved.statusCode());
    // The drive route must now return the posted content, which shows the save with a matching
    // timestamp was written.
    assertEquals(content, new String(send(HttpRequest.newBuilder(URI.create(drive)).header("Cookie", cookie)).body(), StandardCharsets.UTF_8));
  }
}
