package com.jalretia.boot;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.zxcli.SuiteRootCommand;
import com.jalretia.zxcli.ZxCLI;

import dev.samstevens.totp.code.DefaultCodeGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Account;
import org.openzal.zal.CustomAuth;
import org.openzal.zal.ProvisioningImp;

import standin.host.ExampleHost;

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
  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;

  @BeforeAll
  static void start() throws Exception
  {
    Path keystore = sDir.resolve("keystore");
    Process keytool = new ProcessBuilder(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
      "-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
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
      + "</localconfig>\n");
    System.setProperty("openzal.localconfig", localconfig.toString());
    System.setProperty("jalretia.config.dir", sDir.resolve("config").toString());
    Path accounts = sDir.resolve("accounts.txt");
    Files.writeString(accounts, "example.com\nuser1@example.com secret\nuser2@example.com secret\n");

    ExampleHost.loadAccounts(accounts);
    sExtension = ExampleHost.start();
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
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    int code;
    try
    {
      code = ZxCLI.mainCLI(new SuiteRootCommand(), args);
    }
    finally
    {
      System.setOut(stdout);
    }
    String answer = out.toString(StandardCharsets.UTF_8);
    assertEquals(0, code, answer);
    return answer;
  }

  @Test
  void aCoreCommandIsAnsweredByTheRunningProgram() throws Exception
  {
    String answer = cli("--json", "core", "doLicenseChecks");
    assertTrue(answer.contains("\"ok\":true"), answer);
  }

  @Test
  void anUnknownModuleIsASyntaxError() throws Exception
  {
    assertEquals(1, ZxCLI.mainCLI(new SuiteRootCommand(), new String[]{"nosuchmodule", "getServices"}));
  }

  @Test
  void theHostsLoginThroughCustomZxTakesTheRightPasswordOnly() throws Exception
  {
    // as the host checks a login whose zimbraAuthMech is custom:zx: through the custom auth the program registered
    CustomAuth customAuth = CustomAuth.getHandler("zx");
    Account user = new ProvisioningImp().getAccountByName("user1@example.com");
    customAuth.authenticate(user, "secret", new HashMap<String, Object>());
    assertThrows(Exception.class, () -> customAuth.authenticate(user, "wrong", new HashMap<String, Object>()));
  }

  private static HttpResponse<String> post(String path, String cookie, String body) throws Exception
  {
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
    Container otp = ZEUtils.buildContainer(cli("--json", "auth", "totp", "generate", "user2@example.com")).getContainer("response");
    cli("auth", "enforce2FA", "set", "account", "user2@example.com", "2");
    String login = "{\"auth_method\":\"password\",\"payload\":{\"user\":\"user2@example.com\",\"password\":\"secret\"}}";
    assertEquals(401, post("login", null, login.replace("secret", "wrong")).statusCode());

    HttpResponse<String> first = post("login", null, login);
    Container asked = ZEUtils.buildContainer(first.body());
    assertTrue(asked.getBoolean("2FA"), first.body());
    assertEquals(otp.getString("id"), asked.getListContainer("otp").iterator().next().getString("id"));
    assertFalse(String.join(",", first.headers().allValues("set-cookie")).contains("ZM_AUTH_TOKEN"));
    String cookie = first.headers().firstValue("set-cookie").get().split(";")[0];
    String answer = "{\"id\":\"" + otp.getString("id") + "\",\"secureDevice\":true,\"code\":\"";
    assertEquals(401, post("validateOtp", cookie, answer + "12345\"}").statusCode());
    while (System.currentTimeMillis() % 30000 > 25000)
    {
      Thread.sleep(500);
    }
    String code = new DefaultCodeGenerator().generate(otp.getString("secret"), System.currentTimeMillis() / 30000);
    HttpResponse<String> validated = post("validateOtp", cookie, answer + code + "\"}");
    assertEquals(200, validated.statusCode());
    assertTrue(String.join(",", validated.headers().allValues("set-cookie")).contains("ZM_AUTH_TOKEN="));

    // the trusted device logs in on its password alone
    assertEquals("{\"2FA\":false}", post("login", null, login).body());
    assertTrue(cli("--json", "auth", "token", "list", "user2@example.com").contains("\"active\":true"));
  }
}
