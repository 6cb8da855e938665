/*
 * Routes commands through two visitors over the same CacheStorage. completeCommand asks
 * CommandCompleter to fill gaps in an incoming command from stored ones, and storeCommand asks
 * CommandStoreFactory for a CommandStore and runs it. Only Sync, Ping and Find are written; every
 * other command type gets a shared store that does nothing. A Sync updates two entries: FullSync
 * accumulates sync options per collection across requests, while Sync holds the latest request as
 * received.
 */
package com.jalretia.modules.mobile.v2.as.commands.cache;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.modules.mobile.v2.as.commands.Command;
import com.jalretia.modules.mobile.v2.as.commands.CommandInterpreter;
import com.jalretia.modules.mobile.v2.as.commands.FindCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderCreateCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderDeleteCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderUpdateCommand;
import com.jalretia.modules.mobile.v2.as.commands.GetAttachmentCommand;
import com.jalretia.modules.mobile.v2.as.commands.GetItemEstimateCommand;
import com.jalretia.modules.mobile.v2.as.commands.ItemOperationsCommand;
import com.jalretia.modules.mobile.v2.as.commands.MeetingResponseCommand;
import com.jalretia.modules.mobile.v2.as.commands.MoveItemsCommand;
import com.jalretia.modules.mobile.v2.as.commands.PingCommand;
import com.jalretia.modules.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.modules.mobile.v2.as.commands.ResolveRecipientsCommand;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.commands.SendMailCommand;
import com.jalretia.modules.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.modules.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.modules.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.modules.mobile.v2.as.commands.SyncCommand;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;

import java.util.LinkedList;
import java.util.List;

public class CommandCache
{
  private final CacheStorage       mCacheStorage;
  private final CommandCompleter   mCommandCompleter;
  private final CommandStoreFactory mCommandStoreFactory;

  @Inject
  public CommandCache(@Assisted CacheStorage cacheStorage)
  {
    mCacheStorage = cacheStorage;
    mCommandCompleter = new CommandCompleter(cacheStorage);
    mCommandStoreFactory = new CommandStoreFactory();
  }

  /**
   * Returns whatever the completer produces. That may be the argument edited in place or, for an
   * empty non-partial Sync, a different object loaded from storage.
   */
  public Command completeCommand(Command command)
  {
    return command.create(mCommandCompleter);
  }

  public void storeCommand(Command command)
  {
    // The returned store decides per type whether anything is written; the no-op store writes
    // nothing.
    command.create(mCommandStoreFactory).store();
  }

  interface CommandStore
  {
    void store();
  }

  private static class MockCommandStore implements CommandStore
  {
    /**
     * Stateless, so one shared instance serves every command type that is not cached.
     */
    static MockCommandStore sMockStore = new MockCommandStore();

    @Override
    public void store()
    {
    }
  }

  /**
   * Inner rather than static so each store can reach the enclosing cache's storage.
   */
  class CommandStoreFactory implements CommandInterpreter<CommandStore>
  {
    @Override
    public CommandStore create(SyncCommand command)
    {
      return new CommandStore()
      {
        @Override
        public void store()
        {
          // ASSERT: The command is correct.
          if(command.getCollections().isEmpty())
          {
            return;
          }

          // Update a global command
          if(mCacheStorage.hasCommand("FullSync"))
          {
            // Each load decodes a fresh object from JSON, so edits here only persist through the
            // storeCommand call below.
            SyncCommand cachedCommand = mCacheStorage.loadCommand("FullSync");
            // Shallow copy: it holds the same collection objects as cachedCommand, so
            // setSyncOption on a matched cached collection also changes the entry in this list.
            List<SyncCollection> collectionsToAdd = new LinkedList<SyncCollection>(
              cachedCommand.getCollections()
            );
            for(SyncCollection collection : command.getCollections())
            {
              // Only collections carrying sync options take part in the merge. Example: FullSync
              // [A opts1, B] and request [A opts2, C opts3, D without options] give FullSync [A
              // opts2, B, C opts3]; D is dropped and B is kept unchanged.
              if(collection.getSyncOption().hasValue())
              {
                boolean collectionFound = false;
                for(SyncCollection cachedCollection : cachedCommand.getCollections())
                {
                  if(collection.getCollectionId().equals(cachedCollection.getCollectionId()))
                  {
                    collectionFound = true;
                    cachedCollection.setSyncOption(collection.getSyncOption());
                    break;
                  }
                }
                if(!collectionFound)
                {
                  collectionsToAdd.add(collection);
                }
              }
            }

            // setCollections copies the merged list into the cached command before it is
            // re-encoded under FullSync.
            cachedCommand.setCollections(collectionsToAdd);
            mCacheStorage.storeCommand(cachedCommand, "FullSync");
          }
          else
          { // Initialize the cache
            // The first non-empty Sync is stored whole, including collections without options.
            mCacheStorage.storeCommand(command, "FullSync");
          }

          // Cache the command
          mCacheStorage.storeCommand(command, "Sync");
        }
      };
    }

    @Override
    public CommandStore create(GetAttachmentCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(PingCommand command)
    {
      // Ping and Find overwrite their entry on every store with the command as given.
      // CommandCompleter reuses a stored Ping's folders and heartbeat when a later Ping lacks
      // them.
      return new CommandStore()
      {
        @Override
        public void store()
        {
          //ASSERT: Command is correct.
          mCacheStorage.storeCommand(command, "Ping");
        }
      };
    }

    @Override
    public CommandStore create(FindCommand command)
    {
      return new CommandStore()
      {
        @Override
        public void store()
        {
          //ASSERT: Command is correct.
          mCacheStorage.storeCommand(command, "Find");
        }
      };
    }

    @Override
    public CommandStore create(FolderCreateCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(FolderDeleteCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(FolderSyncCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(FolderUpdateCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(GetItemEstimateCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(ItemOperationsCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(MeetingResponseCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(MoveItemsCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(ProvisionCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SearchCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SendMailCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SettingsCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SmartForwardCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(SmartReplyCommand command)
    {
      return MockCommandStore.sMockStore;
    }

    @Override
    public CommandStore create(ResolveRecipientsCommand command)
    {
      return MockCommandStore.sMockStore;
    }
  }
}
