/*
 * Reads every revision row of one mail item from the revision table of the mailbox group schema
 * and returns them as a list of containers. One overload obtains its own connection from
 * zimbraDatabaseHelper, the other uses the caller's, and both hand the query to
 * executeDumpQueryMultiItems.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.google.common.collect.ImmutableSet;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;

@Singleton
public class RevisionsDumper extends ZimbraTableDumper {

  public static final String MAILBOX_ID = "mailbox_id";
  public static final String ITEM_ID = "item_id";
  public static final String VERSION = "version";
  public static final String DATE = "date";
  public static final String SIZE = "size";
  public static final String LOCATOR = "locator";
  public static final String BLOB_DIGEST = "blob_digest";
  public static final String NAME = "name";
  public static final String METADATA = "metadata";
  public static final String MOD_METADATA = "mod_metadata";
  public static final String CHANGE_DATE = "change_date";
  public static final String MOD_CONTENT = "mod_content";


  /**
   * The %s is the mboxgroup schema suffix, not a bind parameter; the two placeholders take item id
   * then mailbox id, the order dumpRevisions passes them.
   */
  private static final String DUMP_REVISIONS =
      "SELECT * FROM mboxgroup%s.revision WHERE item_id = ? and mailbox_id = ?";

  /**
   * Column set handed to executeDumpQueryMultiItems: every revision column listed above except
   * mailbox_id.
   */
  private static final Set<String> ALL_FIELDS_BUT_MBOX = ImmutableSet.of(
      ITEM_ID,
      VERSION,
      DATE,
      SIZE,
      LOCATOR,
      BLOB_DIGEST,
      NAME,
      METADATA,
      MOD_METADATA,
      CHANGE_DATE,
      MOD_CONTENT
  );

  @Inject
  public RevisionsDumper(
      ZimbraDatabaseHelper zimbraDatabaseHelper
  )
  {
    super(zimbraDatabaseHelper);
  }

  public Try<IContainerList<IContainer>> dumpRevisions(
      int itemId,
      int mailboxId) {

    // getOrThrow unwraps the inner Try inside the connection callback, so a failed dump throws
    // there instead of returning a nested Try.
    return zimbraDatabaseHelper.withConnection(connection -> dumpRevisions(connection, itemId, mailboxId).getOrThrow());
  }

  public Try<IContainerList<IContainer>> dumpRevisions(
      Connection connection,
      int itemId,
      int mailboxId)
  {

    return Try.of(() -> executeDumpQueryMultiItems(
        connection,
        DUMP_REVISIONS,
        itemId,
        mailboxId,
        ALL_FIELDS_BUT_MBOX)
    );
  }
}
