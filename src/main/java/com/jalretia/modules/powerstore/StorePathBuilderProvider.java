package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Picks the blob layout of a store: a centralized store is shared by the servers, so its blobs
 * are kept by account id; any other store keeps them by mailbox id.
 */
@Singleton
public class StorePathBuilderProvider
{
  private final AccountIdStorePathBuilder mAccountIdStorePathBuilder;
  private final MailboxIdStorePathBuilder mMailboxIdStorePathBuilder;

  @Inject
  public StorePathBuilderProvider(
    AccountIdStorePathBuilder accountIdStorePathBuilder,
    MailboxIdStorePathBuilder mailboxIdStorePathBuilder
  )
  {
    mAccountIdStorePathBuilder = accountIdStorePathBuilder;
    mMailboxIdStorePathBuilder = mailboxIdStorePathBuilder;
  }

  public StorePathBuilder get(boolean centralized)
  {
    return centralized ? mAccountIdStorePathBuilder : mMailboxIdStorePathBuilder;
  }
}
