package com.jalretia.modules.docs;

import com.jalretia.boot.JalretiaExtension;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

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
import standin.host.ExampleHost;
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
  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;
  private static DocumentServer    sDocumentServer;
  private static HttpEndpoint      sHttpEndpoint;
  private final HttpClient         mClient = HttpClient.newHttpClient();

  @BeforeAll
  static void start() throws Exception
  {
    sDocumentServer = new DocumentServer(0);
    sHttpEndpoint = new HttpEndpoint(0);
    Path keystore = sDir.resolve("keystore");
    Process keytool = new ProcessBuilder(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
      "-genkeypair", "-alias", "jalretia", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
      "-validity", "365", "-storetype", "JKS", "-keystore", keystore.toString(),
      "-storepass", "changeit", "-keypass", "changeit"
    ).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    Path localconfig = sDir.resolve("localconfig.xml");
    Files.writeString(localconfig, "<localconfig>\n"
      + "  <key name=\"zimbra_server_hostname\"><value>localhost</value></key>\n"
      + "  <key name=\"mailboxd_keystore\"><value>" + keystore + "</value></key>\n"
      + "  <key name=\"mailboxd_keystore_password\"><value>changeit</value></key>\n"
      + "  <key name=\"zimbra_ldap_password\"><value>test-secret</value></key>\n"
      + "  <key name=\"docs_server_protocol\"><value>http</value></key>\n"
      + "  <key name=\"docs_server_port\"><value>" + sDocumentServer.getPort() + "</value></key>\n"
      + "  <key name=\"docs_wopi_url\"><value>http://127.0.0.1:" + sHttpEndpoint.getPort() + "/service/extension/wopi</value></key>\n"
      + "</localconfig>\n");
    System.setProperty("openzal.localconfig", localconfig.toString());
    System.setProperty("jalretia.config.dir", sDir.resolve("config").toString());
    Path accounts = sDir.resolve("accounts.txt");
    Files.writeString(accounts, "docs.example.com\nwriter@docs.example.com\nattr localhost +zimbraServiceEnabled docs\n");

    ExampleHost.loadAccounts(accounts);
    sExtension = ExampleHost.start();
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

  private HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception
  {
    return mClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  @Test
  void aNewDriveDocumentIsOpenedForEditingSavedBackAndPreviewedAsPdf() throws Exception
  {
    Account writer = new ProvisioningImp().getAccountByName("writer@docs.example.com");
    SoapResponse created = new SoapResponse(new QName("CreateNewDriveEmptyDocumentResponse", "urn:zimbraMail"));
    ZimbraExceptionContainer error = new ZimbraExceptionContainer();
    new SoapServiceManager().getHandler(new QName("CreateNewDriveEmptyDocumentRequest", "urn:zimbraMail")).handleRequest(
      new ZimbraContext("CreateNewDriveEmptyDocumentRequest", Map.of("fileName", "minutes.odt"), null, writer.getId(), null, "127.0.0.1", null),
      created, error);
    assertNull(error.getException());
    String drive = "http://127.0.0.1:" + sHttpEndpoint.getPort() + "/service/extension/drive/" + created.getNodes().get(0).getValue("nodeId");
    // the host's login cookie
    String cookie = "ZM_AUTH_TOKEN=" + new AuthProvider().createAuthToken(writer).getEncoded();

    HttpResponse<byte[]> redirect = send(HttpRequest.newBuilder(URI.create(drive.replace("/drive/", "/wopi-proxy/drive/"))).header("Cookie", cookie));
    assertEquals(307, redirect.statusCode());
    String editor = redirect.headers().firstValue("Location").orElseThrow();
    // the document server reads the file info and the content through WOPI
    assertTrue(new String(send(HttpRequest.newBuilder(URI.create(editor))).body(), StandardCharsets.UTF_8).contains("\"BaseFileName\":\"minutes.odt\""));
    HttpResponse<byte[]> saved = send(HttpRequest.newBuilder(URI.create(sDocumentServer.getUrl() + "/standin/save?" + URI.create(editor).getRawQuery()))
      .POST(HttpRequest.BodyPublishers.ofString("Minutes of the meeting")));
    assertEquals(200, saved.statusCode());

    assertEquals("Minutes of the meeting", new String(send(HttpRequest.newBuilder(URI.create(drive)).header("Cookie", cookie)).body(), StandardCharsets.UTF_8));
    try (PDDocument pdf = PDDocument.load(new ByteArrayInputStream(send(HttpRequest.newBuilder(URI.create(drive + "?preview=2")).header("Cookie", cookie)).body())))
    {
      assertTrue(new PDFTextStripper().getText(pdf).contains("Minutes of the meeting"));
    }
    // no WOPI token, no document
    assertEquals(401, send(HttpRequest.newBuilder(URI.create(drive.replace("/drive/", "/wopi/drive/")))).statusCode());
  }
}
