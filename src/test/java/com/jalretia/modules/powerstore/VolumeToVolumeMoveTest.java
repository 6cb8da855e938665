package com.jalretia.modules.powerstore;

import com.jalretia.boot.JalretiaExtension;
import com.jalretia.zxcli.SuiteRootCommand;
import com.jalretia.zxcli.ZxCLI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Message;
import org.openzal.zal.ProvisioningImp;

import standin.host.ExampleHost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started as the example host starts it: zxsuite moves the blobs of the primary volume
 * to a new one, and the message is read from there through its mailbox.
 */
class VolumeToVolumeMoveTest
{
  private static final byte[] MESSAGE = "Subject: moved\r\n\r\nbody\r\n".getBytes(StandardCharsets.UTF_8);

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
    Files.writeString(accounts, "hsm.example.com\nmoved@hsm.example.com\n");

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

  private static String zxsuite(String... args) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try
    {
      ZxCLI.mainCLI(new SuiteRootCommand(), args);
    }
    finally
    {
      System.setOut(stdout);
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void theBlobsOfAVolumeMoveToAnotherAndStillReadThroughTheMailbox() throws Exception
  {
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(new ProvisioningImp().getAccountByName("moved@hsm.example.com"));
    int id = mailbox.addMessage(mailbox.newOperationContext(), new ByteArrayInputStream(MESSAGE), MESSAGE.length,
      System.currentTimeMillis(), 2, false, 0, null, -1, null, null).getId();
    Path target = Files.createDirectories(sDir.resolve("target"));
    String name = "target-" + sDir.getFileName();
    zxsuite("powerstore", "doCreateVolume", "FileBlob", name, "secondary", target.toString(), "volume_compressed", "false");

    zxsuite("powerstore", "doVolumeToVolumeMove", "message1", name);
    for (int i = 0; i < 120 && !zxsuite("powerstore", "getAllOperations").contains("no currently queued or running"); i++)
    {
      Thread.sleep(500);
    }

    Message moved = mailbox.getMessageById(mailbox.newOperationContext(), id);
    assertTrue(moved.getBlob().getFile().toPath().startsWith(target), moved.getBlob().getFile().toString());
    try (InputStream content = moved.getContentStream())
    {
      assertArrayEquals(MESSAGE, content.readAllBytes());
    }
  }
}
