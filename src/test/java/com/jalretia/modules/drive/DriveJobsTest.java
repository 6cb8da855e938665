/*
 * Runs drive jobs against the program as the example host starts it, in one temporary directory
 * shared by all the tests. The zxsuite helper runs the CLI with "--json drive" in-process and
 * parses the JSON it prints. Uploads go through that CLI, and HTTP calls use the host's login
 * cookie against the drive extension path on the HttpEndpoint. The last test instead builds a
 * DriveSearchOperation from the running program's injector, with a remote accessor that returns
 * fixed nodes.
 */
package com.jalretia.modules.drive;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.boot.ProgramUnderTest;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.CloseableIteratorStub;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.accessor.RemoteDriveAccessor;
import com.jalretia.modules.drive.operations.DriveSearchOperation;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import com.jalretia.modules.drive.search.DriveSearchQueryFactory;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.services.DriveIndexService;
import com.jalretia.zxcli.SuiteRootCommand;
import com.jalretia.zxcli.ZxCLI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Account;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.ProvisioningImp;

import standin.host.HttpEndpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The drive jobs of the program started as the example host starts it: zxsuite commands, and the
 * drive HTTP handler with the host's login cookie.
 */
class DriveJobsTest
{
  // a domain of its own, as the drive database outlives the run
  private static final String DOMAIN = "drive-" + UUID.randomUUID() + ".example.com";
  /**
   * The owner account is created by the startup script; the script also creates an importer
   * account in the same domain.
   */
  private static final String OWNER = "owner@" + DOMAIN;

  /**
   * The field is static, so JUnit makes one directory for the whole class, shared by every test
   * and by the program.
   */
  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;
  private static HttpEndpoint sHttp;

  @BeforeAll
  static void start() throws Exception
  {
    sExtension = ProgramUnderTest.start(sDir, DOMAIN + "\n" + OWNER + "\nimporter@" + DOMAIN + "\n");
    sHttp = new HttpEndpoint(0);
  }

  /**
   * Each field is checked for null, so a failure part-way through startup still closes whatever
   * did start.
   */
  @AfterAll
  static void stop() throws Exception
  {
    if (sHttp != null)
    {
      sHttp.close();
    }
    if (sExtension != null)
    {
      sExtension.shutdown();
    }
  }

  /**
   * Runs one zxsuite drive command in this JVM and returns its printed JSON. System.out is swapped
   * for a buffer while it runs and is put back in the finally block, even when the command throws.
   */
  private static JSONObject zxsuite(String... args) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try
    {
      // "--json" makes the CLI print its answer as JSON, and "drive" picks the drive commands; the
      // caller's arguments follow.
      List<String> json = new ArrayList<>(List.of("--json", "drive"));
      json.addAll(List.of(args));
      ZxCLI.mainCLI(new SuiteRootCommand(), json.toArray(new String[0]));
    }
    finally
    {
      System.setOut(stdout);
    }
    // The output is trimmed before parsing so a trailing newline does not reach the JSON parser.
    return new JSONObject(out.toString(StandardCharsets.UTF_8).trim());
  }

  /**
   * Writes the content to a file in the shared directory, uploads it into the account's LOCAL_ROOT
   * as text/plain, and returns the new node's id.
   */
  private static String upload(String account, String name, String content) throws Exception
  {
    Path file = Files.writeString(sDir.resolve(name), content);
    return zxsuite("upload", account + "/LOCAL_ROOT", name, "text/plain", file.toString())
      .getJSONObject("response").getString("nodeId");
  }

  /**
   * Builds the host's login cookie from an auth token for the named account, as a browser would
   * send it.
   */
  private static String cookie(String account)
  {
    return "ZM_AUTH_TOKEN=" + new AuthProvider().createAuthToken(new ProvisioningImp().getAccountByName(account)).getEncoded();
  }

  private static List<String> names(JSONArray nodes)
  {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < nodes.length(); i++)
    {
      names.add(nodes.getJSONObject(i).getString("name"));
    }
    return names;
  }

  private static String url()
  {
    return "http://127.0.0.1:" + sHttp.getPort() + "/service/extension/drive";
  }

  @Test
  void aFileWithANewVersionListsBothVersions() throws Exception
  {
    String nodeId = upload(OWNER, "report.txt", "first draft");
    HttpPost post = new HttpPost(url());
    post.setHeader("Cookie", cookie(OWNER));
    // A multipart uploadVersion command at api-version 10 sends new content for the same nodeId
    // and name.
    post.setEntity(MultipartEntityBuilder.create().addTextBody("command", "uploadVersion").addTextBody("api-version", "10")
      .addTextBody("nodeId", nodeId).addTextBody("name", "report.txt").addBinaryBody("content", "second draft".getBytes()).build());
    try (CloseableHttpClient client = HttpClients.createDefault())
    {
      assertEquals(200, client.execute(post).getStatusLine().getStatusCode());
    }

    // After the first upload and the new version, listVersions is expected to report exactly 2
    // versions.
    JSONArray versions = zxsuite("listVersions", nodeId).getJSONArray("response").getJSONObject(0).getJSONArray("versions");
    assertEquals(2, versions.length());
  }

  @Test
  void aWordInsideOneOfTwoFilesFindsThatFileOnly() throws Exception
  {
    upload(OWNER, "birds.txt", "the pelican flies over the water");
    upload(OWNER, "animals.txt", "the giraffe eats leaves");

    List<String> found = List.of();
    // The search is retried every 500 ms, at most 60 times (about 30 seconds), until it returns
    // something, because results can lag behind an upload.
    for (int i = 0; i < 60 && found.isEmpty(); i++)
    {
      Thread.sleep(500);
      found = names(zxsuite("search", OWNER + "/LOCAL_ROOT", "0", "100", "pelican").getJSONArray("response").getJSONObject(0).getJSONArray("nodes"));
    }
    assertEquals(List.of("birds.txt"), found);
  }

  @Test
  void briefcaseDocumentsAreImportedIntoTheDriveWithTheirContent() throws Exception
  {
    Account account = new ProvisioningImp().getAccountByName("importer@" + DOMAIN);
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(account);
    for (String name : List.of("notes.txt", "plan.txt"))
    {
      // Creates two briefcase documents straight in the mailbox, each containing "content of
      // <name>"; the numeric arguments are passed as they stand.
      mailbox.createDocument(mailbox.newOperationContext(), 16, new ParsedDocument(
        new ByteArrayInputStream(("content of " + name).getBytes()), name, "", System.currentTimeMillis(), "me", ""), (byte) 8, 0);
    }

    // dryRun "false" makes the import actually write to the drive.
    zxsuite("doImportBriefcase", account.getName(), "dryRun", "false");
    JSONArray files = new JSONArray();
    // The listing is polled, like the search above, until both files show up or the 60 tries run
    // out.
    for (int i = 0; i < 60 && files.length() < 2; i++)
    {
      Thread.sleep(500);
      files = zxsuite("list", account.getName() + "/LOCAL_ROOT").getJSONArray("response").getJSONObject(0).getJSONArray("files");
    }
    // The names are sorted before comparing, so the test does not depend on the order of the
    // listing.
    assertEquals(List.of("notes.txt", "plan.txt"), names(files).stream().sorted().toList());
    try (CloseableHttpClient client = HttpClients.createDefault())
    {
      // The drive route takes the account id and then the node id; the body must match the content
      // made for that file's name.
      HttpGet get = new HttpGet(url() + "/" + account.getId() + "/" + files.getJSONObject(0).getString("nodeId"));
      get.setHeader("Cookie", cookie(account.getName()));
      assertEquals("content of " + files.getJSONObject(0).getString("name"), EntityUtils.toString(client.execute(get).getEntity()));
    }
  }

  @Test
  void nodesFoundOnAnotherServerTakeTheirPlaceInTheNameOrder() throws Exception
  {
    upload(OWNER, "order-b.txt", "b");
    upload(OWNER, "order-d.txt", "d");
    // Two nodes that exist only on the "other server", with random ids and names that fall between
    // the local ones.
    List<Container> otherServer = new ArrayList<>();
    for (String name : List.of("order-a.txt", "order-c.txt"))
    {
      Container node = new ContainerImpl();
      node.putString("name", name);
      node.putString("nodeId", UUID.randomUUID().toString());
      otherServer.add(node);
    }
    // An anonymous RemoteDriveAccessor with all nine dependencies null; only search is overridden,
    // and it returns the fixed nodes.
    RemoteDriveAccessor remote = new RemoteDriveAccessor(null, null, null, null, null, null, null, null, null)
    {
      @Override
      public CloseableIterator<Container> search(DriveUser requester, DriveSearchQuery query, int size, Optional<DriveRequestId> requestId)
      {
        return new CloseableIteratorStub<>(otherServer.iterator());
      }
    };
    // A console user that keeps the containers the operation outputs, so the result can be read
    // back below.
    DriveConsoleUser requester = new DriveConsoleUser(new ProvisioningImp().getAccountByName(OWNER), null);
    Container request = new ContainerImpl();
    request.putString("query", "name:order-");
    request.putLong("offset", 0);
    // With limit 2, the merged name order order-a, order-b, order-c, order-d keeps just the first
    // two, one from each server.
    request.putLong("limit", 2);

    // The running program's injector supplies the real local accessor provider, query factory,
    // index service and observer manager.
    Injector program = BackupModule.sInjector;
    new DriveSearchOperation(program.getInstance(DriveAccessorProvider.class), remote, program.getInstance(DriveSearchQueryFactory.class),
      program.getInstance(DriveIndexService.class), program.getInstance(DriveObserverManager.class)).execute(requester, request, Optional.empty());

    // The first container the operation output holds the nodes of the page.
    assertEquals(List.of("order-a.txt", "order-b.txt"), names(new JSONObject(requester.getContainers().iterator().next()).getJSONArray("nodes")));
  }
}
