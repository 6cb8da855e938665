/*
 * Rewrites the system flag rows of one mail item in the tagged_item table of the mailbox's
 * mboxgroup database. updateFlags first deletes every negative tag_id row for the item and folds a
 * positive unread count into the flag bitmask. It then keeps each REIFIED_FLAGS id whose bit is
 * set, and inserts the rows with a single INSERT ... SELECT over the tag table. All statements run
 * on the caller's connection and nothing here commits. HASingleItem receives an instance through
 * its constructor.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.google.common.collect.ImmutableSet;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Connection;
import org.openzal.zal.Flag;
import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.ZimbraDatabase;

public class HAUpdateFlags
{
  private static String INSERT_FLAGS =
      "INSERT INTO mboxgroup%s.tagged_item (mailbox_id, tag_id, item_id) VALUES %s";
  private static String REMOVE_FLAGS =
      "DELETE FROM mboxgroup%s.tagged_item WHERE mailbox_id = ? AND item_id = ? AND tag_id IN %s";

  /**
   * The %s is the mailbox's schema group id, which picks the mboxgroup database. Only negative tag
   * ids are deleted, so rows with non-negative tag ids stay in place.
   */
  private static final String REMOVE_ALL_FLAGS =
      "DELETE FROM mboxgroup%s.tagged_item WHERE mailbox_id = ? AND item_id = ? AND tag_id < 0";

  /**
   * The item id is bound as a constant column of the SELECT, and the IN list holds one placeholder
   * per flag id. An id with no matching tag row inserts nothing.
   */
  private static final String INSERT_MULTI_FLAG =
      "INSERT INTO mboxgroup%s.tagged_item (mailbox_id, tag_id, item_id) " +
          "(SELECT mailbox_id, id, ? FROM mboxgroup%s.tag WHERE id IN %s)";

  private static List<Pair<Integer, Integer>> flagInfos;
  /**
   * This set holds the only flag ids updateFlags can write; set bits belonging to any other flag
   * are dropped.
   */
  private static final Set<Integer> REIFIED_FLAGS;

  static {
    flagInfos = new ArrayList<>();
    flagInfos.add(Pair.of(Flag.ID_UNREAD, Flag.BITMASK_UNREAD));
    flagInfos.add(Pair.of(Flag.ID_FROM_ME, Flag.BITMASK_FROM_ME));
    flagInfos.add(Pair.of(Flag.ID_ATTACHED, Flag.BITMASK_ATTACHED));
    flagInfos.add(Pair.of(Flag.ID_REPLIED, Flag.BITMASK_REPLIED));
    flagInfos.add(Pair.of(Flag.ID_FORWARDED, Flag.BITMASK_FORWARDED));
    flagInfos.add(Pair.of(Flag.ID_COPIED, Flag.BITMASK_COPIED));
    flagInfos.add(Pair.of(Flag.ID_FLAGGED, Flag.BITMASK_FLAGGED));
    flagInfos.add(Pair.of(Flag.ID_DRAFT, Flag.BITMASK_DRAFT));
    flagInfos.add(Pair.of(Flag.ID_DELETED, Flag.BITMASK_DELETED));
    flagInfos.add(Pair.of(Flag.ID_NOTIFIED, Flag.BITMASK_NOTIFIED));
    flagInfos.add(Pair.of(Flag.ID_UNREAD, Flag.BITMASK_UNREAD));
    flagInfos.add(Pair.of(Flag.ID_HIGH_PRIORITY, Flag.BITMASK_HIGH_PRIORITY));
    flagInfos.add(Pair.of(Flag.ID_LOW_PRIORITY, Flag.BITMASK_LOW_PRIORITY));
    flagInfos.add(Pair.of(Flag.ID_VERSIONED, Flag.BITMASK_VERSIONED));
    flagInfos.add(Pair.of(Flag.ID_POPPED, Flag.BITMASK_POPPED));
    flagInfos.add(Pair.of(Flag.ID_NOTE, Flag.BITMASK_NOTE));
    flagInfos.add(Pair.of(Flag.ID_PRIORITY, Flag.BITMASK_PRIORITY));
    flagInfos.add(Pair.of(Flag.ID_POST, Flag.BITMASK_POST));
    flagInfos.add(Pair.of(Flag.ID_MUTED, Flag.BITMASK_MUTED));
    flagInfos.add(Pair.of(Flag.ID_SUBSCRIBED, Flag.BITMASK_SUBSCRIBED));
    flagInfos.add(Pair.of(Flag.ID_EXCLUDE_FREEBUSY, Flag.BITMASK_EXCLUDE_FREEBUSY));
    flagInfos.add(Pair.of(Flag.ID_CHECKED, Flag.BITMASK_CHECKED));
    flagInfos.add(Pair.of(Flag.ID_NO_INHERIT, Flag.BITMASK_NO_INHERIT));
    flagInfos.add(Pair.of(Flag.ID_INVITE, Flag.BITMASK_INVITE));
    flagInfos.add(Pair.of(Flag.ID_SYNCFOLDER, Flag.BITMASK_SYNCFOLDER));
    flagInfos.add(Pair.of(Flag.ID_SYNC, Flag.BITMASK_SYNC));
    flagInfos.add(Pair.of(Flag.ID_NO_INFERIORS, Flag.BITMASK_NO_INFERIORS));
    flagInfos.add(Pair.of(Flag.ID_GLOBAL, Flag.BITMASK_GLOBAL));
    flagInfos.add(Pair.of(Flag.ID_IN_DUMPSTER, Flag.BITMASK_IN_DUMPSTER));
    flagInfos.add(Pair.of(Flag.ID_UNCACHED, Flag.BITMASK_UNCACHED));

    REIFIED_FLAGS = ImmutableSet.of(
        Flag.ID_FROM_ME, Flag.ID_ATTACHED, Flag.ID_REPLIED, Flag.ID_FORWARDED, Flag.ID_COPIED, Flag.ID_FLAGGED,
        Flag.ID_DRAFT, Flag.ID_DELETED, Flag.ID_NOTIFIED, Flag.ID_UNREAD, Flag.ID_HIGH_PRIORITY,
        Flag.ID_LOW_PRIORITY, Flag.ID_VERSIONED, Flag.ID_POPPED, Flag.ID_NOTE, Flag.ID_PRIORITY,
        Flag.ID_INVITE, Flag.ID_POST, Flag.ID_MUTED);
  }

  /**
   * Binds the mailbox id and then the item id in placeholder order. The statement is closed
   * quietly in finally, so an SQLException propagates without leaving it open.
   */
  private void removeFlags(
      final Connection connection,
      final Mailbox mailbox,
      final int itemId)
      throws SQLException
  {
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(
          String.format(
              REMOVE_ALL_FLAGS,
              mailbox.getSchemaGroupId()));
      int i = 0;
      ps.setInt(++i, mailbox.getId());
      ps.setInt(++i, itemId);
      ps.execute();
    } finally {
      ZEUtils.closeQuietly(ps);
    }
  }

  /**
   * The deletion runs before any early return, so a zero mask still clears the item's existing
   * flag rows.
   */
  public void updateFlags(
      final Connection connection,
      final Mailbox mailbox,
      final int itemId,
      int flags,
      int unread)
      throws SQLException {
    removeFlags(connection, mailbox, itemId);
    // A positive unread count sets the unread bit even when flags lacks it: flags 0 with unread 3
    // becomes BITMASK_UNREAD and does not hit the zero return.
    if (unread > 0)
    {
      flags |= Flag.BITMASK_UNREAD;
    }
    if (flags == 0)
    {
      return;
    }

    List<Integer> flagIds = new ArrayList<>();
    for (int tagId : REIFIED_FLAGS)
    {
      // Flag ids are negative and map to bit -id-1: id -1 tests bit 0 (mask 1), and id -7 tests
      // bit 6 (mask 64).
      if ((flags & (1 << (-tagId - 1))) != 0)
      {
        flagIds.add(tagId);
      }
    }
    // This is reached when the mask is nonzero but every set bit belongs to a flag outside
    // REIFIED_FLAGS; no rows are inserted.
    if (flagIds.isEmpty())
    {
      ZELog.ha.debug(String.format("No flags for item %s mid %s flags %s",
          itemId,
          mailbox.getId(),
          flags));
      return;
    }
    final int mboxGroup = mailbox.getSchemaGroupId();
    // The binding loop below sets one parameter per flag id after the item id, so the generated IN
    // list must contain exactly flagIds.size() placeholders.
    final String query = String.format(
        INSERT_MULTI_FLAG,
        mboxGroup,
        mboxGroup,
        ZimbraDatabase.suitableNumberOfVariables(flagIds));
    PreparedStatement ps = null;
    try
    {
      ps = connection.prepareStatement(query);
      int pos = 0;
      ps.setInt(++pos, itemId);
      for (int flagId : flagIds)
      {
        ps.setInt(++pos, flagId);
      }
      ps.execute();
    }
    finally {
      ZEUtils.closeQuietly(ps);
    }
  }

}
