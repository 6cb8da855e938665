/*
 * Records the server name and the account's name and id as three details. Every argument must be
 * non-null, because each one is dereferenced.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.Account;
import org.openzal.zal.Server;

public class NoSuchMailboxOnServer extends ZxError
{
  public NoSuchMailboxOnServer(Server server, Account account)
  {
    super(ErrorCodes.NO_SUCH_MAILBOX_ON_SERVER);
    setDetail("server", server.getName());
    setDetail("accountName", account.getName());
    setDetail("accountId", account.getId());
  }


}
