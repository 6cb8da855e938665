/*
 * Starts the program once for all tests in a temp directory with provisioned accounts, then
 * exercises it end to end. CLI commands go through zxsuite, which records the exit code in
 * ProgramUnderTest.sExitCode. Raw HTTP calls reach the auth and team endpoints on port 8742,
 * sockets reach the shell and the metrics reporter, and the custom auth handler and trust manager
 * are called directly. Tests share the running program and its settings, so those that start a
 * shell or set a metrics endpoint undo it in finally.
 */
package com.jalretia.boot;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxTrustManager;
import com.jalretia.zxcli.SuiteRootCommand;
import com.jalretia.zxcli.ZxCLI;

import dev.samstevens.totp.code.DefaultCodeGenerator;

import com.jalretia.lib.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Account;
import org.openzal.zal.CustomAuth;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.ProvisioningImp;

import standin.storage.S3Server;

import static com.jalretia.boot.ProgramUnderTest.zxsuite;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program as the example host does, with the keystore and localconfig file that the
 * README's step makes, and runs zxsuite against it.
 */
class JalretiaExtensionTest
{
  // an account of its own, as the auth database (OTPs, trusted devices) outlives the run
  private static final String OTP_USER = "otp-" + UUID.randomUUID() + "@example.com";

  /**
   * Static so one program instance and its files serve every test; the keystore, scripts and logs
   * all live under it.
   */
  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;

  @BeforeAll
  static void start() throws Exception
  {
    // The text lists a zimlet, the domain and three accounts sharing one password, one of them
    // OTP_USER; the last two arguments name jalretia_operation_log and a file under the temp
    // directory for it.
    sExtension = ProgramUnderTest.start(sDir, "zimlet com_jalretia_jalretia\nexample.com\nuser1@example.com secret\nuser2@example.com secret\n" + OTP_USER + " secret\n", "jalretia_operation_log", sDir.resolve("operations.log").toString());
  }

  @AfterAll
  static void stop()
  {
    if (sExtension != null)
    {
      sExtension.shutdown();
    }
  }

  private static String cli(String... args) throws Exception
  {
    // zxsuite leaves the exit code in the static sExitCode, and the answer serves as the failure
    // message.
    String answer = zxsuite(args);
    assertEquals(0, ProgramUnderTest.sExitCode, answer);
    return answer;
  }

  @Test
  void aCoreCommandIsAnsweredByTheRunningProgram() throws Exception
  {
    String answer = zxsuite("--json", "core", "doLicenseChecks");
    assertEquals(0, ProgramUnderTest.sExitCode, answer);
    assertTrue(answer.contains("\"ok\":true"), answer);
  }

  @Test
  void syncExitsWithTheCodeOfTheOperation() throws Exception
  {
    // With --sync the command waits for the operation, so the check of a path that does not exist
    // turns into exit code 1.
    String answer = zxsuite("--sync", "backup", "doCoherencyCheck", sDir.resolve("nosuch").toString() + "/");
    assertEquals(1, ProgramUnderTest.sExitCode, answer);
  }

  @Test
  void testS3ConnectionReachesTheBucketWithTheRightKeyOnly() throws Exception
  {
    // Port 0 lets the system pick a free port; the server accepts only the access key right-key.
    try (S3Server server = new S3Server(0, "right-key"))
    {
      // Creates bucket1 with a request signed by the right key, so only the key decides the
      // outcome below.
      HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.getEndpoint() + "/bucket1"))
        .header("Authorization", "AWS right-key:x").PUT(HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.discarding());
      for (String key : new String[]{"right-key", "wrong-key"})
      {
        String created = zxsuite("--json", "core", "doCreateBucket", "S3", "bucket1", key, "secret", "url", server.getEndpoint());
        // (?s) lets .* cross newlines, so the uuid between the quotes after Bucket configuration
        // is pulled out of the whole answer.
        String uuid = created.replaceAll("(?s).*Bucket configuration '([^']*)'.*", "$1");
        String answer = zxsuite("core", "testS3Connection", uuid);
        // The right key connects with exit code 0, and the wrong one fails with 1.
        assertEquals(key.equals("right-key") ? 0 : 1, ProgramUnderTest.sExitCode, answer);
      }
    }
  }

  @Test
  void doDeleteAllDelegatedRightsRemovesTheDelegations() throws Exception
  {
    zxsuite("config", "set", "global", "adminVersion", "1");
    String added = zxsuite("admin", "doAddDelegationSettings", "user1@example.com", "example.com", "viewMail", "true", "adminQuota", "-1");
    assertTrue(zxsuite("--json", "admin", "getDelegationSettings").contains("user1@example.com"), added);
    // --sync makes the deletion finish before the settings are read again.
    zxsuite("--sync", "core", "doDeleteAllDelegatedRights", "I read the documentation and want to delete all Admin Delegation settings");
    assertEquals(0, ProgramUnderTest.sExitCode);
    assertFalse(zxsuite("--json", "admin", "getDelegationSettings").contains("user1@example.com"));
  }

  @Test
  void theJythonShellAnswersOnItsPortUntilStopped() throws Exception
  {
    // doStartShell answers with the port the shell listens on.
    int port = JSONObject.fromString(zxsuite("--json", "core", "doStartShell")).getJSONObject("response").getInt("port");
    try (Socket socket = new Socket("127.0.0.1", port))
    {
      // The first line is the password from LocalConfig, which the shell takes as its key,
      // followed by one statement whose result is echoed after the prompt.
      socket.getOutputStream().write((LocalConfig.get(LocalConfig.zimbra_ldap_password) + "\nprint 6*7\n").getBytes(StandardCharsets.UTF_8));
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      assertEquals(">>> 42", in.readLine());
    }
    zxsuite("core", "doStopShell");
    assertEquals(0, ProgramUnderTest.sExitCode);
    // With the shell already stopped, a second stop fails with exit code 1.
    zxsuite("core", "doStopShell");
    assertEquals(1, ProgramUnderTest.sExitCode);
  }

  @Test
  void theJythonShellClosesAClientWithoutTheKey() throws Exception
  {
    int port = JSONObject.fromString(zxsuite("--json", "core", "doStartShell")).getJSONObject("response").getInt("port");
    try (Socket socket = new Socket("127.0.0.1", port))
    {
      socket.getOutputStream().write("print 6*7\n".getBytes(StandardCharsets.UTF_8));
      // A null line means the shell closed the connection without answering.
      assertEquals(null, new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
    }
    finally
    {
      // Stopped in finally so later tests can start a shell again.
      zxsuite("core", "doStopShell");
    }
  }

  @Test
  void doExecuteScriptRunsTheScriptsOfAFolder() throws Exception
  {
    Path scripts = Files.createDirectories(sDir.resolve("scripts"));
    Files.writeString(scripts.resolve("a.py"), "print 'a', 6*7\n");
    Files.writeString(scripts.resolve("b.py"), "print 'b'\n");
    String answer = zxsuite("--json", "core", "doExecuteScript", scripts.toString());
    // a.py runs before b.py and their outputs are joined, so the order of the names fixes the
    // expected text.
    assertEquals("a 42\nb\n", JSONObject.fromString(answer).getJSONObject("response").getString("output"), answer);
  }

  @Test
  void metricsReachTheGraphiteEndpoint() throws Exception
  {
    try (ServerSocket graphite = new ServerSocket(0))
    {
      // accept gives up after 20 seconds, so a missing report fails the test instead of hanging
      // it.
      graphite.setSoTimeout(20000);
      // An interval of 1 makes the reporter send soon after the endpoint is set.
      zxsuite("config", "set", "global", "metricsInterval", "1");
      zxsuite("config", "set", "global", "metricsGraphiteEndpoint",
        "{\"host\":\"127.0.0.1\",\"port\":" + graphite.getLocalPort() + ",\"protocol\":\"plaintext\"}");
      try (Socket reporter = graphite.accept())
      {
        String line = new BufferedReader(new InputStreamReader(reporter.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line.startsWith("jalretia."), line);
      }
      finally
      {
        // Unset in finally so the reporter stops sending to the socket being closed.
        zxsuite("config", "unset", "global", "metricsGraphiteEndpoint");
      }
    }
  }

  @Test
  void anUnknownModuleIsASyntaxError() throws Exception
  {
    // Called in process with a fresh root command rather than through zxsuite.
    assertEquals(1, ZxCLI.mainCLI(new SuiteRootCommand(), new String[]{"nosuchmodule", "getServices"}));
  }

  @Test
  void theHostsLoginThroughCustomZxTakesTheRightPasswordOnly() throws Exception
  {
    // as the host checks a login whose zimbraAuthMech is custom:zx: through the custom auth the program registered
    CustomAuth customAuth = CustomAuth.getHandler("zx");
    Account user = new ProvisioningImp().getAccountByName("user1@example.com");
    // Returns normally for the right password, while the wrong one must throw.
    customAuth.authenticate(user, "secret", new HashMap<String, Object>());
    assertThrows(Exception.class, () -> customAuth.authenticate(user, "wrong", new HashMap<String, Object>()));
  }

  private static HttpResponse<String> post(String path, String cookie, String body) throws Exception
  {
    // The port is fixed; the X-Device-Id header identifies the device that later becomes trusted.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8742/zx/auth/" + path))
      .header("X-Device-Id", "phone-1").POST(HttpRequest.BodyPublishers.ofString(body));
    if (cookie != null)
    {
      request.header("Cookie", cookie);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void aLoginWith2FAEnforcedAsksForTheOtpThenTrustsTheDevice() throws Exception
  {
    Container otp = ZEUtils.buildContainer(cli("--json", "auth", "totp", "generate", OTP_USER)).getContainer("response");
    cli("auth", "enforce2FA", "set", "account", OTP_USER, "2");
    String login = "{\"auth_method\":\"password\",\"payload\":{\"user\":\"" + OTP_USER + "\",\"password\":\"secret\"}}";
    // A wrong password is refused with 401 before any OTP step.
    assertEquals(401, post("login", null, login.replace("secret", "wrong")).statusCode());

    HttpResponse<String> first = post("login", null, login);
    Container asked = ZEUtils.buildContainer(first.body());
    assertTrue(asked.getBoolean("2FA"), first.body());
    assertEquals(otp.getString("id"), asked.getListContainer("otp").iterator().next().getString("id"));
    // No auth token is issued until the code is checked.
    assertFalse(String.join(",", first.headers().allValues("set-cookie")).contains("ZM_AUTH_TOKEN"));
    // The name=value part of the session cookie, before the first ';', ties the next requests to
    // this login.
    String cookie = first.headers().firstValue("set-cookie").get().split(";")[0];
    String answer = "{\"id\":\"" + otp.getString("id") + "\",\"secureDevice\":true,\"code\":\"";
    assertEquals(401, post("validateOtp", cookie, answer + "12345\"}").statusCode());
    // Waits while more than 25 seconds of the current 30-second window have passed; at 27000 ms
    // into a window, for example, it sleeps until the next window begins, so the code is not sent
    // as its window ends.
    while (System.currentTimeMillis() % 30000 > 25000)
    {
      Thread.sleep(500);
    }
    // The TOTP counter is the current milliseconds divided by 30000, that is, the number of
    // 30-second steps since the epoch.
    String code = new DefaultCodeGenerator().generate(otp.getString("secret"), System.currentTimeMillis() / 30000);
    // secureDevice true asks for this device to be trusted once a correct code is given.
    HttpResponse<String> validated = post("validateOtp", cookie, answer + code + "\"}");
    assertEquals(200, validated.statusCode());
    assertTrue(String.join(",", validated.headers().allValues("set-cookie")).contains("ZM_AUTH_TOKEN="));

    // the trusted device logs in on its password alone
    assertEquals("{\"2FA\":false}", post("login", null, login).body());
    assertTrue(cli("--json", "auth", "token", "list", OTP_USER).contains("\"active\":true"));
  }

  private static HttpResponse<String> team(String path, String cookie, String disposition, String body) throws Exception
  {
    // Cookie and Content-Disposition are sent only together, and the login calls pass neither.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8742/zx/team/" + path)).POST(HttpRequest.BodyPublishers.ofString(body));
    if (cookie != null)
    {
      request.header("Cookie", cookie).header("Content-Disposition", disposition);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void aFileSharedInTeamChatKeepsItsNameAndDescription() throws Exception
  {
    String[] cookies = new String[2];
    String[] ids = new String[2];
    // Logs both users in, keeping each one's cookie and user id; the API version range 1 to 18
    // covers the v18 paths used below.
    for (int i = 0; i < 2; i++)
    {
      Container login = ZEUtils.buildContainer(team("login", null, null, "{\"auth_method\":\"password\",\"email\":\"user" + (i + 1)
        + "@example.com\",\"password\":\"secret\",\"min_api_version\":1,\"max_api_version\":18}").body());
      cookies[i] = login.getContainer("auth_token").getString("cookie");
      ids[i] = login.getContainer("user_info").getString("id");
    }
    String id = ZEUtils.buildContainer(team("v18/createConversation", cookies[0], "inline", "{\"user_id\":\"" + ids[1] + "\"}").body()).getString("id");
    // filename* and description* use RFC 5987 encoding, so a%20greeting arrives as "a greeting";
    // the conversation id is URL-encoded for the query string.
    HttpResponse<String> sent = team("v18/sendFile?temporary_client_message_id=f1&conversation_id=" + URLEncoder.encode(id, StandardCharsets.UTF_8),
      cookies[0], "attachment; filename*=UTF-8''hello.txt; description*=UTF-8''a%20greeting", "hello file");
    assertEquals(200, sent.statusCode(), sent.body());

    HttpResponse<String> history = team("v18/getHistory", cookies[1], "inline", "{\"conversation_id\":\"" + id + "\"}");
    // user2 reads the history, and its first message is the shared file.
    Container shared = ZEUtils.buildContainer(history.body()).getListContainer("messages").iterator().next();
    assertEquals("hello.txt", shared.getString("text"), history.body());
    assertEquals("a greeting", shared.getString("description"));
  }

  @Test
  void zelinkTrustsTheKeystoresCertificateAndNotAnotherSelfSignedOne() throws Exception
  {
    Path other = sDir.resolve("other-keystore");
    // keytool makes a second self-signed RSA key pair under the same alias and store password, so
    // the two stores differ only in their certificate.
    Process keytool = new ProcessBuilder(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
      "-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
      "-keystore", other.toString(), "-storepass", "changeit", "-keypass", "changeit"
    ).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    Path[] keystores = {sDir.resolve("keystore"), other};
    X509Certificate[][] chains = new X509Certificate[2][];
    for (int i = 0; i < 2; i++)
    {
      KeyStore store = KeyStore.getInstance("JKS");
      try (InputStream stream = new FileInputStream(keystores[i].toFile()))
      {
        store.load(stream, "changeit".toCharArray());
      }
      // A one-element chain holding each store's jetty certificate.
      chains[i] = new X509Certificate[]{(X509Certificate) store.getCertificate("jetty")};
    }

    // The certificate from the program's own keystore passes, and the other must throw
    // CertificateException.
    new ZxTrustManager().checkServerTrusted(chains[0], "RSA");
    assertThrows(CertificateException.class, () -> new ZxTrustManager().checkServerTrusted(chains[1], "RSA"));
  }
}
