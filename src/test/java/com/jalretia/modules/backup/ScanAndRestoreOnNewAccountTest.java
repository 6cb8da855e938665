/*
 * One program instance is started for the whole class, together with an HTTP endpoint on a free
 * port. The backup destination is set to a directory inside the class-wide temporary folder. Tests
 * share that instance, its accounts and its backup, so messages added by one test stay for the
 * others. Each test drives the program through zxsuite commands and waits for queued operations
 * with waitForTheOperations before checking accounts, files or command output. Two helpers add a
 * fixed message to an account and collect the subjects in a mailbox.
 */
package com.jalretia.modules.backup;

import com.jalretia.boot.JalretiaExtension;
import com.jalretia.boot.ProgramUnderTest;
import com.jalretia.lib.Error.BlobNotFoundForNewItemException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.backup.operations.scan.ScanOperationExceptionReceiver;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.backup.v2.SmartScanOperationStoreAccessorWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Account;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;

import standin.host.HttpEndpoint;

import static com.jalretia.boot.ProgramUnderTest.zxsuite;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started as the example host starts it: a SmartScan made by one zxsuite command is
 * read back by the next ones, which restore the account on a new one or its removed blobs, export
 * the accounts and show the backed-up server configuration; an export is raw-restored with its
 * contents.
 */
class ScanAndRestoreOnNewAccountTest
{
  private static final byte[] MESSAGE = "Subject: kept in the backup\r\n\r\nbody\r\n".getBytes(StandardCharsets.UTF_8);
  // a domain of its own, as the drive database outlives the run
  private static final String RAW_DOMAIN = "raw-" + UUID.randomUUID() + ".example.com";
  private static final String RAW = "raw@" + RAW_DOMAIN;

  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;
  private static HttpEndpoint sHttp;

  @BeforeAll
  static void start() throws Exception
  {
    // The second argument lists, one per line, the domain and the accounts that the tests later
    // use without creating them, the raw domain and account included.
    sExtension = ProgramUnderTest.start(sDir, "backup.example.com\nscanned@backup.example.com\nsecond@backup.example.com\n"
      + RAW_DOMAIN + "\n" + RAW + "\n");
    // Port 0 lets the endpoint take any free port, which is read back later through getPort for
    // the download URL.
    sHttp = new HttpEndpoint(0);
    // The backup directory is created first, and its path is passed with a trailing slash.
    zxsuite("config", "set", "server", "localhost", "ZxBackup_DestPath", Files.createDirectories(sDir.resolve("backup")) + "/");
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Either may still be null if start failed partway, so each is closed only when set.
    if (sHttp != null)
    {
      sHttp.close();
    }
    if (sExtension != null)
    {
      sExtension.shutdown();
    }
  }

  private static void waitForTheOperations() throws Exception
  {
    // Polls at most 120 times, half a second apart, so for about 60 seconds. If operations are
    // still queued after that, it returns without failing and leaves the check to the next
    // assertion.
    for (int i = 0; i < 120 && !zxsuite("backup", "getAllOperations").contains("no currently queued or running"); i++)
    {
      Thread.sleep(500);
    }
  }

  private static List<String> subjects(Mailbox mailbox)
  {
    List<String> subjects = new ArrayList<>();
    for (Item item : mailbox.getItemList((byte) 5, mailbox.newOperationContext()))
    {
      subjects.add(item.getSubject());
    }
    return subjects;
  }

  private static Item addMessage(String account)
  {
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(new ProvisioningImp().getAccountByName(account));
    // Adds the fixed MESSAGE bytes with the current time as the date. The returned item gives
    // callers its id and blob.
    return mailbox.addMessage(mailbox.newOperationContext(), new ByteArrayInputStream(MESSAGE), MESSAGE.length,
      System.currentTimeMillis(), 2, false, 0, null, -1, null, null);
  }

  @Test
  void aScannedMessageIsFoundInTheAccountRestoredOnANewOne() throws Exception
  {
    addMessage("scanned@backup.example.com");

    zxsuite("backup", "doSmartScan", "start");
    waitForTheOperations();
    Thread.sleep(1000);
    // The restore reads the scan made just above and must create the target account.
    zxsuite("backup", "doRestoreOnNewAccount", "scanned@backup.example.com", "restored@backup.example.com", "last");
    waitForTheOperations();

    Account restored = new ProvisioningImp().getAccountByName("restored@backup.example.com");
    assertTrue(restored != null, "the new account is created");
    assertEquals(List.of("kept in the backup"), subjects(new MailboxManagerImp().getMailboxByAccount(restored)));
  }

  @Test
  void restoringAnAccountTheBackupLacksGivesTheHandlersError() throws Exception
  {
    // With --json the answer is checked by substring only. The target account must also not have
    // been created.
    String answer = zxsuite("--json", "backup", "doRestoreOnNewAccount", "nobody@backup.example.com", "other@backup.example.com", "last");

    assertTrue(answer.contains("cannot be matched"), answer);
    assertEquals(null, new ProvisioningImp().getAccountByName("other@backup.example.com"));
  }

  @Test
  void blobsRemovedFromTheStoreComeBackInEveryMailboxGroup() throws Exception
  {
    // Two messages in two accounts, per the test name in different mailbox groups. The restore
    // below is given only the second blob's volume id.
    File first = addMessage("scanned@backup.example.com").getBlob().getFile();
    MailboxBlob second = addMessage("second@backup.example.com").getBlob();
    zxsuite("backup", "doSmartScan", "start");
    waitForTheOperations();
    // Both blobs are deleted after the scan has backed them up, so only the restore can bring them
    // back.
    Files.delete(first.toPath());
    Files.delete(second.getFile().toPath());

    zxsuite("backup", "doRestoreBlobs", second.getVolumeId(), "dryrun", "false");
    waitForTheOperations();

    assertTrue(first.exists() && second.getFile().exists());
  }

  @Test
  void anExportHoldsTheAccountsItems() throws Exception
  {
    int id = addMessage("second@backup.example.com").getId();
    Path export = sDir.resolve("export");

    zxsuite("backup", "doExport", export.toString(), "domains", "backup.example.com");
    waitForTheOperations();

    // getItem reads from the export path, not the backup destination, so finding the subject shows
    // that the export itself holds the item.
    String item = zxsuite("backup", "getItem", "second@backup.example.com", String.valueOf(id), "backup_path", export + "/");
    assertTrue(item.contains("kept in the backup"), item);
  }

  @Test
  void theBackedUpServerConfigAndTheLogBackupPoliciesAreAnswered() throws Exception
  {
    zxsuite("backup", "doSmartScan", "start");
    waitForTheOperations();

    // Queries the backed-up configuration under /domains from the latest scan, which must include
    // the domain created at start.
    String config = zxsuite("backup", "getServerConfig", "standard", "date", "last", "query", "/domains");
    assertTrue(config.contains("zimbraDomainName: backup.example.com"), config);
    String policies = zxsuite("--json", "backup", "getLogBackupConfig");
    assertTrue(policies.contains("\"ok\":true"), policies);
  }

  @Test
  void aRawRestoredExportBringsBackTheMessagesAndDriveFilesWithTheirContent() throws Exception
  {
    Item message = addMessage(RAW);
    // Bytes above 0x7f are included, so any text conversion on the upload or download path would
    // change them and fail the comparison.
    byte[] bytes = {0, 1, 2, (byte) 0x8b, (byte) 0xff, 'x'};
    Path file = Files.write(sDir.resolve("raw.bin"), bytes);
    // The nodeId from the upload answer later forms the download URL.
    String nodeId = new JSONObject(zxsuite("--json", "drive", "upload", RAW + "/LOCAL_ROOT", "raw.bin", "application/octet-stream", file.toString()))
      .getJSONObject("response").getString("nodeId");
    Path export = sDir.resolve("raw-export");
    zxsuite("backup", "doExport", export + "/", "domains", RAW_DOMAIN);
    waitForTheOperations();
    // The blob is deleted after the export, so the content read below can only come back through
    // the raw restore.
    Files.delete(message.getBlob().getFile().toPath());

    zxsuite("backup", "doRawRestore", export + "/", "deleteWhenConflict", "true", "domains", RAW_DOMAIN);
    waitForTheOperations();

    Account account = new ProvisioningImp().getAccountByName(RAW);
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(account);
    try (InputStream content = mailbox.getMessageById(mailbox.newOperationContext(), message.getId()).getContentStream())
    {
      assertArrayEquals(MESSAGE, content.readAllBytes());
    }
    HttpGet get = new HttpGet("http://127.0.0.1:" + sHttp.getPort() + "/service/extension/drive/" + nodeId);
    // The download is authenticated by an auth-token cookie encoded for the restored account.
    get.setHeader("Cookie", "ZM_AUTH_TOKEN=" + new AuthProvider().createAuthToken(account).getEncoded());
    try (CloseableHttpClient client = HttpClients.createDefault())
    {
      assertArrayEquals(bytes, EntityUtils.toByteArray(client.execute(get).getEntity()));
    }
  }

  @Test
  void allTheDomainsOfABackupPathWithoutServerBackupsAreNone() throws Exception
  {
    // A new empty directory is given as the backup path, so there are no server backups and the
    // answer reports 0 domains.
    String answer = zxsuite("backup", "getAvailableDomains", "last", Files.createDirectories(sDir.resolve("empty-backup")) + "/", "all");

    assertTrue(answer.contains("0 domains found."), answer);
  }

  @Test
  void aContentTheMailStoreLacksGetsAPlaceholderWhenTheScanCreatesFakeBlobs() throws Exception
  {
    // The receiver is built directly on the default store accessor of a new injector, outside any
    // zxsuite command. The final true is the flag under which, per the test name, a missing blob
    // gets a placeholder.
    ScanOperationExceptionReceiver receiver = new ScanOperationExceptionReceiver(
      new SmartScanOperationStoreAccessorWrapper(null, JalretiaExtension.createInjector(new ZalExtensionController())
        .getInstance(LegacyBackupStoreProvider.class).getDefaultStoreAccessor(), new ScanStatistics(), new HashSet<>()),
      new ScanStatistics(), new ProvisioningImp(), new MailboxManagerImp(), null, true);

    receiver.continueAfterException(new BlobNotFoundForNewItemException("scanned@backup.example.com",
      new BackupZimbraItemId(UUID.randomUUID().toString(), 300), "1", "fakeblobdigest"));

    // The placeholder goes under the backup destination's items directory, in a subdirectory named
    // by the digest's first two characters: fakeblobdigest lands in items/fa/fakeblobdigest.
    assertTrue(Files.exists(sDir.resolve("backup/items/fa/fakeblobdigest")));
  }
}
