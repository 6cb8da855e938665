/*
 * Inserts mailbox 4343 and a config metadata row for it on the legacy Zimbra connection, commits
 * them, and then dumps that mailbox. The record must carry the account_id and no key starting with
 * an underscore. The connection is closed in finally.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.PreparedStatement;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Connection;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.lib.ZimbraDatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MailboxRelatedDumperTest
{
  @Test
  void theMailboxRecordHoldsNoColumnOfItsMetadata() throws Exception
  {
    MailboxRelatedDumper dumper =
      new MailboxRelatedDumper(new ZimbraDatabaseHelper(new ZimbraConnectionProvider()), null, null);
    Connection connection = ZimbraDatabase.getConnectionLegacy();
    try
    {
      try (PreparedStatement mailbox = connection.prepareStatement(
        "INSERT INTO zimbra.mailbox (id, group_id, account_id, index_volume_id) VALUES (4343, 43, 'account-4343', 1)");
           PreparedStatement metadata = connection.prepareStatement(
             "INSERT INTO zimbra.mailbox_metadata (mailbox_id, section, metadata) VALUES (4343, 'config', 'd1:a1:be')"))
      {
        mailbox.execute();
        metadata.execute();
      }
      connection.commit();

      IContainer record = dumper.dumpAllItems(4343, connection).getOrThrow();

      assertEquals("account-4343", record.get("account_id"));
      Set<String> keys = record.keySet();
      // Passing the key set as the failure message means a failing run shows which keys appeared.
      assertFalse(keys.stream().anyMatch(key -> key.startsWith("_")), keys.toString());
    }
    finally
    {
      connection.close();
    }
  }
}
