package com.jalretia.boot;

import com.jalretia.zxcli.SuiteRootCommand;
import com.jalretia.zxcli.ZxCLI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
      + "</localconfig>\n");
    System.setProperty("openzal.localconfig", localconfig.toString());
    System.setProperty("jalretia.config.dir", sDir.resolve("config").toString());
    Path accounts = sDir.resolve("accounts.txt");
    Files.writeString(accounts, "example.com\nuser1@example.com secret\n");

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

  @Test
  void aCoreCommandIsAnsweredByTheRunningProgram() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    int code;
    try
    {
      code = ZxCLI.mainCLI(new SuiteRootCommand(), new String[]{"--json", "core", "doLicenseChecks"});
    }
    finally
    {
      System.setOut(stdout);
    }
    String answer = out.toString(StandardCharsets.UTF_8);
    assertEquals(0, code, answer);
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
}
