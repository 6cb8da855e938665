/*
 * Checks that dumping the items of mailbox 4242, which has no items, yields an empty iterator
 * instead of failing. The dump runs on the legacy Zimbra database connection, which is closed in
 * finally.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.ZimbraDatabaseHelper;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Connection;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.lib.ZimbraDatabase;

import static org.junit.jupiter.api.Assertions.assertFalse;

class MailItemRelatedDumperTest
{
  @Test
  void aMailboxWithoutItemsDumpsNoItem()
  {
    MailItemRelatedDumper dumper =
      new MailItemRelatedDumper(new ZimbraDatabaseHelper(new ZimbraConnectionProvider()), null, null);
    Connection connection = ZimbraDatabase.getConnectionLegacy();
    try
    {
      Iterator<IContainer> items = dumper.dumpAllItems(4242, connection).getOrThrow();

      assertFalse(items.hasNext());
    }
    finally
    {
      connection.close();
    }
  }
}
