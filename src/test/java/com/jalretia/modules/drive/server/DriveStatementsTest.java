/*
 * Exercises DriveStatements and DriveAclStatements on a new in-memory HSQLDB database per test,
 * whose schema DbUpdaterService builds from empty. The tests cover folder listing order, name
 * uniqueness in a folder, new versions, search by name, share rights inherited from a folder, 3 GB
 * sizes, the mime-type pass run over a part-updated database, volume references when a table is
 * gone, and commits that fail. setUp starts the handler before building the statements and the
 * updater, and tearDown stops it. The tests needing a database of another shape start and stop
 * handlers of their own.
 */
package com.jalretia.modules.drive.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveNameAlreadyExists;
import com.jalretia.modules.drive.search.DriveSearchQuery;
import com.jalretia.modules.drive.services.DbUpdaterService;
import com.jalretia.utils.PackageVendor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openzal.zal.lib.Clock;

/**
 * The drive SQL on the drive database, built from nothing by the update scripts.
 */
class DriveStatementsTest
{
  /**
   * A clock on system time, so the timestamps the statements write are real. getDaysFromNow shifts
   * the current calendar by whole days, so a negative count moves it back.
   */
  private static final Clock sClock = new Clock()
  {
    @Override
    public long now()
    {
      return System.currentTimeMillis();
    }

    @Override
    public Calendar getCurrentTime()
    {
      return Calendar.getInstance();
    }

    @Override
    public Calendar getDaysFromNow(int days)
    {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DAY_OF_YEAR, days);
      return calendar;
    }
  };

  /**
   * An anonymous user is enough as owner: the statements only get its uuid "owner-id", and
   * listNodes takes it both as the viewer and as the owner.
   */
  private final DriveUser    mOwner = new DriveAnonymousUser("owner-id");
  private DriveHsqlDbHandler mDbHandler;
  private DriveStatements    mStatements;
  private DriveAclStatements mAclStatements;

  @BeforeEach
  void setUp() throws Exception
  {
    mDbHandler = new DriveHsqlDbHandler("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "");
    mDbHandler.start();
    mStatements = new DriveStatements(mDbHandler, new PackageVendor(), null, sClock);
    // The updater takes the statements, so it is built after them. On this new database it runs
    // the scripts up to LAST_DB_VERSION, which the first test checks.
    new DbUpdaterService(mDbHandler, mStatements).start();
    // The ACL statements share the same handler, so rights set through them apply to nodes added
    // through mStatements.
    mAclStatements = new DriveAclStatements(null, mDbHandler, sClock);
  }

  @AfterEach
  void tearDown()
  {
    mDbHandler.stop();
  }

  /**
   * Adds version 1 of a 5-byte uncompressed text file owned and created by the test owner, and
   * returns the new node id.
   */
  private String addFile(String folderId, String name) throws Exception
  {
    return mStatements.addFile(mOwner.getUuid(), folderId, name, "", "volume", 1, "text/plain", 5, "digest",
      BlobCompression.NO_COMPRESSION.toShort(), mOwner.getUuid(), false);
  }

  /**
   * Keeps the names in the order the iterator yields them, so the tests can assert ordering.
   */
  private static List<String> names(Iterator<Container> nodes)
  {
    List<String> names = new ArrayList<>();
    nodes.forEachRemaining(node -> names.add(node.getString("name")));
    return names;
  }

  @Test
  void theScriptsBuildTheLastSchemaWhereAFolderListsFoldersBeforeFiles() throws Exception
  {
    // The nodes are added as b.txt, the folder Zeta, then a.txt. The expected Zeta, a.txt, b.txt
    // therefore shows folders listed first and then names in ascending order, not insertion order.
    String folder = mStatements.addDirectory(mOwner.getUuid(), "LOCAL_ROOT", "Docs", "", mOwner.getUuid());
    addFile(folder, "b.txt");
    mStatements.addDirectory(mOwner.getUuid(), folder, "Zeta", "", mOwner.getUuid());
    addFile(folder, "a.txt");

    assertEquals(DbUpdaterService.LAST_DB_VERSION, mStatements.getDBVersion());
    assertEquals(List.of("Zeta", "a.txt", "b.txt"), names(mStatements.listNodes(mOwner, mOwner, folder, Collections.emptyList())));
  }

  @Test
  void aNameIsTakenOnceInAFolder() throws Exception
  {
    addFile("LOCAL_ROOT", "report.odt");

    // The same name under the same parent is rejected the second time, with
    // DriveNameAlreadyExists.
    assertThrows(DriveNameAlreadyExists.class, () -> addFile("LOCAL_ROOT", "report.odt"));
  }

  @Test
  void aNewVersionBecomesTheCurrentOne() throws Exception
  {
    String file = addFile("LOCAL_ROOT", "report.odt");
    // The version is added in an explicit transaction and committed before getNode reads the node.
    DbHelper.DbConnection connection = mStatements.beginTransaction();
    mStatements.addFileVersion(connection, file, 2, "text/plain", 9, "digest2", BlobCompression.NO_COMPRESSION.toShort(),
      mOwner.getUuid(), sClock.now(), "volume", false, false);
    mStatements.commitAndClose(connection);

    Container node = mStatements.getNode(mOwner.getUuid(), file, Optional.empty(), Optional.empty());
    // getNode reports the newest version: version 2 and size 9 replace version 1 and size 5.
    assertEquals(2, node.getLong("version"));
    assertEquals(9, node.getLong("size"));
  }

  @Test
  void aSearchByNameFindsTheFilesOfTheUserOnly() throws Exception
  {
    addFile("LOCAL_ROOT", "report.odt");
    addFile("LOCAL_ROOT", "notes.txt");
    // A name that also matches "report", but belongs to another owner, must not be returned.
    mStatements.addFile("someone-else", "LOCAL_ROOT", "report-2.odt", "", "volume", 1, "text/plain", 5, "digest",
      BlobCompression.NO_COMPRESSION.toShort(), "someone-else", false);

    // "name:report" is parsed for the test owner. Of the owner's files it matches report.odt and
    // not notes.txt.
    DriveSearchQuery query = new DriveSearchQuery(null, new PackageVendor(), mOwner, "name:report", DateTimeZone.UTC,
      new ContainerImpl(), true).parse();
    DbHelper.DbConnection connection = mStatements.beginTransaction();
    try
    {
      // The Lucene table is created in the same transaction the search uses. The finally block
      // rolls it back, so nothing from this test stays in the database.
      mStatements.createLuceneTable(connection);
      assertEquals(List.of("report.odt"),
        names(mStatements.search(connection, mOwner.getUuid(), Collections.emptyList(), query, 10, query.getSort())));
    }
    finally
    {
      mStatements.rollbackAndClose(connection);
    }
  }

  @Test
  void aShareOfAFolderGivesItsRightsOnWhatItHolds() throws Exception
  {
    String folder = mStatements.addDirectory(mOwner.getUuid(), "LOCAL_ROOT", "Shared", "", mOwner.getUuid());
    String file = addFile(folder, "a.txt");
    // Rights 1 are set for friend-id on the folder only. On the file inside, getRights answers 1
    // with the last flag false and 0 with it true, and the owner gets 7 on its own file.
    mAclStatements.setRights("friend-id", folder, (short) 1, Optional.empty());

    assertEquals(Optional.of((short) 1), mAclStatements.getRights("friend-id", Collections.emptyList(), mOwner.getUuid(), file, false));
    assertEquals(Optional.of((short) 0), mAclStatements.getRights("friend-id", Collections.emptyList(), mOwner.getUuid(), file, true));
    assertEquals(Optional.of((short) 7), mAclStatements.getRights(mOwner.getUuid(), Collections.emptyList(), mOwner.getUuid(), file, false));
  }

  @Test
  void aVersionOf3GBIsListedWithItsSize() throws Exception
  {
    // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so the size comes back unchanged
    // only if it is stored and read as a long.
    String file = mStatements.addFile(mOwner.getUuid(), "LOCAL_ROOT", "movie.mkv", "", "volume", 1, "video/x-matroska",
      3_000_000_000L, "digest", BlobCompression.NO_COMPRESSION.toShort(), mOwner.getUuid(), false);

    assertEquals(3_000_000_000L, mStatements.getAllVersions(file).get(0).getLong("size"));
  }

  @Test
  void theMimeTypePassOfAVersion7DatabaseTakesA3GBFileAndAFileWithoutRevision() throws Exception
  {
    // This test starts a database of its own, because it needs a schema that is only part way
    // updated.
    DriveHsqlDbHandler handler = new DriveHsqlDbHandler("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "");
    handler.start();
    try
    {
      DriveStatements statements = new DriveStatements(handler, new PackageVendor(), null, sClock);
      // The extra argument 6 bounds the scripts this first updater runs. The later full run then
      // applies the rest, including the mime-type pass, over the rows added in between.
      new DbUpdaterService(handler, statements, 6).start();
      // The file is stored as application/octet-stream with a 3 GB size and an .odt name. The pass
      // has to replace that type with the OpenDocument text type.
      String big = statements.addFile(mOwner.getUuid(), "LOCAL_ROOT", "report.odt", "", "volume", 1, "application/octet-stream",
        3_000_000_000L, "digest", BlobCompression.NO_COMPRESSION.toShort(), mOwner.getUuid(), false);
      String bare = statements.addFile(mOwner.getUuid(), "LOCAL_ROOT", "bare.txt", "", "volume", 1, "text/plain", 5, "digest",
        BlobCompression.NO_COMPRESSION.toShort(), mOwner.getUuid(), false);
      // Deleting bare.txt's revision rows leaves a node without a revision for the pass to meet.
      new DbHelper(handler).executeTransactionQuery("DELETE FROM drive.revision WHERE node_id = ?", statement -> {
        statement.setString(1, bare);
        return 2;
      });

      new DbUpdaterService(handler, statements).start();

      // Only the big file's type is asserted; the bare file is covered by the full update
      // finishing without an exception.
      assertEquals("application/vnd.oasis.opendocument.text", statements.getAllVersions(big).get(0).getString("mimeType"));
    }
    finally
    {
      handler.stop();
    }
  }

  @Test
  void aVolumeWhoseReferencesCannotBeReadIsNotTakenAsFree() throws Exception
  {
    addFile("LOCAL_ROOT", "report.odt");
    // Dropping the preview table makes part of the reference lookup fail.
    new DbHelper(mDbHandler).executeTransactionQuery("DROP TABLE drive.preview", statement -> 1);

    // When references cannot all be read, the volume has to count as referenced and not as free.
    assertTrue(mStatements.isVolumeReferenced("volume"));
  }

  /**
   * Statements on a database of their own whose commits fail while failCommits is set.
   */
  private static DriveStatements statementsFailingCommits(AtomicBoolean failCommits, List<DriveHsqlDbHandler> started) throws Exception
  {
    // Each connection is wrapped in a dynamic proxy. Its commit throws an SQLException while
    // failCommits is set, and every other call goes on to the real connection.
    DriveHsqlDbHandler handler = new DriveHsqlDbHandler("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "")
    {
      @Override
      public Connection getConnection() throws SQLException
      {
        Connection connection = super.getConnection();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
          (proxy, method, args) -> {
            if (failCommits.get() && method.getName().equals("commit"))
            {
              throw new SQLException("commit refused");
            }
            try
            {
              return method.invoke(connection, args);
            }
            catch (InvocationTargetException e)
            {
              // The reflection wrapper is unwrapped so callers see the real SQLException. A
              // checked InvocationTargetException thrown from the handler would reach callers as
              // an UndeclaredThrowableException.
              throw e.getCause();
            }
          });
      }
    };
    handler.start();
    // The handler is recorded before the updater runs, so the caller's finally block stops it even
    // if a later step throws.
    started.add(handler);
    DriveStatements statements = new DriveStatements(handler, new PackageVendor(), null, sClock);
    // failCommits is still false here, so the schema scripts commit normally.
    new DbUpdaterService(handler, statements).start();
    return statements;
  }

  @Test
  void aDeleteOrAMoveWhoseCommitFailsIsReportedAndChangesNothing() throws Exception
  {
    AtomicBoolean failCommits = new AtomicBoolean(false);
    List<DriveHsqlDbHandler> started = new ArrayList<>();
    try
    {
      DriveStatements statements = statementsFailingCommits(failCommits, started);
      String owner = mOwner.getUuid();
      String folder = statements.addDirectory(owner, "LOCAL_ROOT", "Archive", "", owner);
      String file = statements.addFile(owner, "LOCAL_ROOT", "report.odt", "", "volume", 1, "text/plain", 5, "digest",
        BlobCompression.NO_COMPRESSION.toShort(), owner, false);

      failCommits.set(true);
      // deleteNode passes the SQLException through, while updateNodePosition wraps it in
      // DriveDbException.
      assertThrows(SQLException.class, () -> statements.deleteNode(file, owner));
      assertThrows(DriveDbException.class, () -> statements.updateNodePosition(file, owner, folder));
      // Commits are allowed again before the listings are checked.
      failCommits.set(false);

      // Neither deleted nor moved: the file is still in the root, the folder still empty.
      assertEquals(List.of("Archive", "report.odt"), names(statements.listNodes(mOwner, mOwner, "LOCAL_ROOT", Collections.emptyList())));
      assertEquals(List.of(), names(statements.listNodes(mOwner, mOwner, folder, Collections.emptyList())));
    }
    finally
    {
      started.forEach(DriveHsqlDbHandler::stop);
    }
  }
}
