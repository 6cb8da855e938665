/*
 * Creates a new CommandCache and CacheStorageImpl on each call, backed by the account's mailbox
 * and the given device.
 */
package com.jalretia.modules.mobile.v2.as.commands.cache;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.lib.Clock;

public class CommandCacheFactoryImpl implements CommandCacheFactory
{
  private final MailboxManager mMailboxManager;
  private final Clock          mClock;

  @Inject
  public CommandCacheFactoryImpl(
    MailboxManager mailboxManager,
    Clock clock
  )
  {
    mMailboxManager = mailboxManager;
    mClock = clock;
  }

  @Override
  public CommandCache create(Context context)
  {
    // Wraps the context's raw device id in DeviceId and then delegates, so both paths key storage
    // the same way.
    return create(
      context.getAccount(),
      new DeviceId(context.getDeviceId())
    );
  }

  @Override
  public CommandCache create(Account account, DeviceId deviceId)
  {
    return new CommandCache(
      new CacheStorageImpl(
        mClock,
        mMailboxManager.getMailboxByAccount(account),
        deviceId
      )
    );
  }
}
