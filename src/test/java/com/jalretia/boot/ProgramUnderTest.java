package com.jalretia.boot;

import com.jalretia.zxcli.SuiteRootCommand;
import com.jalretia.zxcli.ZxCLI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.host.ExampleHost;

/**
 * The program started as the README's start does, for the tests that run it: a keystore, the local
 * configuration, the accounts file loaded by the example host, then the extension's start; and
 * zxsuite run against it as the CLI runs.
 */
public final class ProgramUnderTest
{
  /**
   * The exit code of the last zxsuite run.
   */
  public static int sExitCode;

  private ProgramUnderTest()
  {
  }

  /**
   * Starts the program with its files in dir; extraKeys are name, value pairs added to the local
   * configuration.
   */
  public static JalretiaExtension start(Path dir, String accounts, String... extraKeys) throws Exception
  {
    Path keystore = dir.resolve("keystore");
    Process keytool = new ProcessBuilder(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
      "-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
      "-validity", "365", "-storetype", "JKS", "-keystore", keystore.toString(),
      "-storepass", "changeit", "-keypass", "changeit"
    ).inheritIO().start();
    if (keytool.waitFor() != 0)
    {
      throw new IllegalStateException("keytool failed");
    }
    StringBuilder localconfig = new StringBuilder("<localconfig>\n");
    String[] keys = {
      "zimbra_server_hostname", "localhost",
      "mailboxd_keystore", keystore.toString(),
      "mailboxd_keystore_password", "changeit",
      "zimbra_ldap_password", "test-secret"
    };
    for (String[] pairs : new String[][]{keys, extraKeys})
    {
      for (int i = 0; i < pairs.length; i += 2)
      {
        localconfig.append("  <key name=\"").append(pairs[i]).append("\"><value>").append(pairs[i + 1]).append("</value></key>\n");
      }
    }
    Path localconfigFile = dir.resolve("localconfig.xml");
    Files.writeString(localconfigFile, localconfig.append("</localconfig>\n"));
    System.setProperty("openzal.localconfig", localconfigFile.toString());
    System.setProperty("jalretia.config.dir", dir.resolve("config").toString());
    Path accountsFile = dir.resolve("accounts.txt");
    Files.writeString(accountsFile, accounts);

    ExampleHost.loadAccounts(accountsFile);
    return ExampleHost.start();
  }

  /**
   * What zxsuite printed; its exit code in sExitCode.
   */
  public static String zxsuite(String... args) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try
    {
      sExitCode = ZxCLI.mainCLI(new SuiteRootCommand(), args);
    }
    finally
    {
      System.setOut(stdout);
    }
    return out.toString(StandardCharsets.UTF_8);
  }
}
