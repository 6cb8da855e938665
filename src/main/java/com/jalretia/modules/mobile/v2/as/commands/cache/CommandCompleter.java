package com.jalretia.modules.mobile.v2.as.commands.cache;

import com.jalretia.lib.filters.FilteredIterator;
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
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.lib.Filter;

/**
 * Fills in the parts of an incoming command the client left out, using commands cached for the
 * device. It may return the same object changed in place, or a cached command.
 */
class CommandCompleter implements CommandInterpreter<Command>
{
  private final CacheStorage mCacheStorage;

  public CommandCompleter(CacheStorage cacheStorage)
  {
    mCacheStorage = cacheStorage;
  }

  @Override
  public Command create(PingCommand ping)
  {
    // An empty folder list or a missing heartbeat is taken from the stored Ping. Nothing changes
    // if no Ping is stored.
    if ( mCacheStorage.hasCommand("Ping") )
    {
      PingCommand storedPing = mCacheStorage.loadCommand("Ping");
      if ( ping.getFolders().isEmpty() )
      {
        ping.setFolders(storedPing.getFolders());
      }
      if ( !ping.getHeartBeat().hasValue() )
      {
        ping.setHeartBeat(storedPing.getHeartBeat());
      }
    }
    return ping;
  }

  @Override
  public Command create(SyncCommand command)
  {
    // This check must come first. Otherwise a request with wait, heartbeat or window size but no
    // collections would be swapped for the cached sync.
    if(isInvalidSync(command))
    {
      return command;
    }

    if(!command.isPartial().optValue(false) && command.getCollections().isEmpty())
    { // Get the last sync command
      // An empty, non-partial sync repeats the last cached sync. That cached command is returned
      // as is, without the FullSync merge below.
      return mCacheStorage.loadCommand("Sync");
    }

    // A partial sync is merged with the cached one. Example: request {5}, cached {4,5,6} gives
    // {5,4,6}, and the request's version of 5 wins.
    if(command.isPartial().optValue(false) && mCacheStorage.hasCommand("Sync"))
    {
      List<String> cmdCollectionIdList = new ArrayList<String>();
      // Collect the collection ids of the command, used to skip the same collections in the cached command
      for( SyncCollection commandCollection : command.getCollections())
      {
        cmdCollectionIdList.add(commandCollection.getCollectionId());
      }

      SyncCommand lastSync = mCacheStorage.loadCommand("Sync");
      // Skip the cached collections already present in the command
      Iterator<SyncCollection> cachedCollectionIt = new FilteredIterator<SyncCollection>(
        new SameCollectionFilter(cmdCollectionIdList)
        , lastSync.getCollections().iterator()
      );

      //Get all cached collection different from collections
      // in command and add them to command
      while ( cachedCollectionIt.hasNext() )
      {
        command.addCollection(cachedCollectionIt.next());
      }
    }

    // Check if the client is trying to override some globally
    // set filtering
    if(mCacheStorage.hasCommand("FullSync"))
    {
      // Collections without a filter type take it from the matching collection in "FullSync".
      SyncCommand fullSync = mCacheStorage.loadCommand("FullSync");

      // If the command does not specify a filter type, take the
      // one of the full sync command
      for(SyncCollection collection : command.getCollections())
      {
        if(collection.getSyncOption().hasValue())
        {
          // Only the filter type is filled in. The request's other options stay as sent.
          if(!collection.getSyncOption().getValue().getFilterType().hasValue())
          {
            for(SyncCollection cachedCollection : fullSync.getCollections())
            {
              if(collection.getCollectionId().equals(cachedCollection.getCollectionId()))
              {
                // If the cached collection has no options, the filter type stays absent.
                if(cachedCollection.getSyncOption().hasValue())
                {
                  collection.getSyncOption().getValue().setFilterType(
                    cachedCollection.getSyncOption().getValue().getFilterType()
                  );
                }
              }
            }
          }
        }
        else
        { // The collection does not specify any sync options. Then we need to
          // check if the full sync command specifies them for that folder. If so then
          // use them.
          for(SyncCollection cachedCollection : fullSync.getCollections())
          {
            if(collection.getCollectionId().equals(cachedCollection.getCollectionId()))
            {
              // The loop does not stop at a match, so when several cached collections share the
              // id, the last one wins.
              collection.setSyncOption(
                cachedCollection.getSyncOption()
              );
            }
          }
        }
      }
    }

    return command;
  }


  /**
   * Example: wait set, no collections, not partial gives true. A partial request with no
   * collections is never invalid.
   */
  private boolean isInvalidSync(SyncCommand command)
  {
    return (

      (
        command.getWindowSize().hasValue()
      ||
        command.getHeartbeat().hasValue()
      ||
        command.getWait().hasValue()
      )
      &&
      command.getCollections().isEmpty()
      &&
      !command.isPartial().optValue(false)
    );
  }

  @Override
  public Command create(GetAttachmentCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(FindCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(FolderCreateCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(FolderDeleteCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(FolderSyncCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(FolderUpdateCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(GetItemEstimateCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(ItemOperationsCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(MeetingResponseCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(MoveItemsCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(ProvisionCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(SearchCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(SendMailCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(SettingsCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(SmartForwardCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(SmartReplyCommand command)
  {
    return command;  //We dont have changes for this command
  }

  @Override
  public Command create(ResolveRecipientsCommand command)
  {
    return command;  //We dont have changes for this command
  }

  /**
   * Drops cached collections whose id already appears in the request.
   */
  private static class SameCollectionFilter implements Filter<SyncCollection>
  {
    private final List<String> mcollectionIdList;


    private SameCollectionFilter(List<String> collectionIdList)
    {
      mcollectionIdList = collectionIdList;
    }

    @Override
    public boolean filterOut(SyncCollection itemInfo)
    {
      // The id list holds one entry per request collection, so this is a linear search.
      if (mcollectionIdList.contains(itemInfo.getCollectionId()))
      {
        return true;
      }

      return false;
    }

    @Override
    public void setChildFilter(Filter<SyncCollection> filter)
    {

    }
  }
}
