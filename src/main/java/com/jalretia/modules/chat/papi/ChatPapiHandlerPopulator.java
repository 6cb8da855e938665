/*
 * Fills the admin API handler map with the chat module's own handlers, each stored under a fixed
 * string key, and then adds the handler set shared by modules. Guice builds every handler and
 * hands it to the constructor, which only keeps it, and populate is the only method that reads the
 * fields. Eight handlers come from this package and ten from the v3 papi package, and all eighteen
 * are put before the shared set is added. The shared set comes from
 * CommonPapiHandlerPopulatorFactory, which populate asks each time it runs, passing the module
 * name and the chat switches.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerPopulator;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.chat.services.ChatModuleSwitches;
import com.jalretia.modules.chat.v3.papi.AddOwnerHandler;
import com.jalretia.modules.chat.v3.papi.ChangeRoomDomainHandler;
import com.jalretia.modules.chat.v3.papi.ConversationsMessagesCleanupHandler;
import com.jalretia.modules.chat.v3.papi.DoAddVideoServerCommandHandler;
import com.jalretia.modules.chat.v3.papi.DoRemoveVideoServerCommandHandler;
import com.jalretia.modules.chat.v3.papi.DoRoomsCleanupCommandHandler;
import com.jalretia.modules.chat.v3.papi.FlushConversationsCacheHandler;
import com.jalretia.modules.chat.v3.papi.ResetRoomHashHandler;
import com.jalretia.modules.chat.v3.papi.ResetUserRoomHashCommandHandler;
import com.jalretia.modules.chat.v3.papi.UsersCleanupHandler;

/**
 * Names the admin API handlers of the chat module, beside the handlers every module has.
 */
public class ChatPapiHandlerPopulator implements PapiHandlerPopulator
{
  /**
   * Builds the populator for the handlers common to modules; it is used only at the end of
   * populate.
   */
  private final CommonPapiHandlerPopulatorFactory   mCommonPapiHandlerPopulatorFactory;
  /**
   * Passed to the common populator factory with the module name, so the shared handlers get the
   * chat module's switches.
   */
  private final ChatModuleSwitches                  mChatModuleSwitches;
  /**
   * The handlers from here through mRedoAutoMigrationsHandler live in this package and need no
   * import; the ones after them come from the v3 papi package.
   */
  private final GetBuddyListHandler                 mGetBuddyListHandler;
  private final GetRoomsHandler                     mGetRoomsHandler;
  private final GetServerStatusHandler              mGetServerStatusHandler;
  private final GetSpacesHandler                    mGetSpacesHandler;
  private final ImportFromMariaDBHandler            mImportFromMariaDBHandler;
  private final MoveAllRoomHandler                  mMoveAllRoomHandler;
  private final MoveRoomHandler                     mMoveRoomHandler;
  private final RedoAutoMigrationsHandler           mRedoAutoMigrationsHandler;
  private final AddOwnerHandler                     mAddOwnerHandler;
  private final ChangeRoomDomainHandler             mChangeRoomDomainHandler;
  private final ConversationsMessagesCleanupHandler mConversationsMessagesCleanupHandler;
  private final DoAddVideoServerCommandHandler      mDoAddVideoServerCommandHandler;
  private final DoRemoveVideoServerCommandHandler   mDoRemoveVideoServerCommandHandler;
  private final DoRoomsCleanupCommandHandler        mDoRoomsCleanupCommandHandler;
  private final FlushConversationsCacheHandler      mFlushConversationsCacheHandler;
  private final ResetRoomHashHandler                mResetRoomHashHandler;
  private final ResetUserRoomHashCommandHandler     mResetUserRoomHashCommandHandler;
  private final UsersCleanupHandler                 mUsersCleanupHandler;

  /**
   * Guice supplies every argument, and the constructor stores each one unchanged and does nothing
   * else. Adding a handler therefore takes a new parameter, a new field, an assignment and a put
   * in populate.
   */
  @Inject
  public ChatPapiHandlerPopulator(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    ChatModuleSwitches chatModuleSwitches,
    GetBuddyListHandler getBuddyListHandler,
    GetRoomsHandler getRoomsHandler,
    GetServerStatusHandler getServerStatusHandler,
    GetSpacesHandler getSpacesHandler,
    ImportFromMariaDBHandler importFromMariaDBHandler,
    MoveAllRoomHandler moveAllRoomHandler,
    MoveRoomHandler moveRoomHandler,
    RedoAutoMigrationsHandler redoAutoMigrationsHandler,
    AddOwnerHandler addOwnerHandler,
    ChangeRoomDomainHandler changeRoomDomainHandler,
    ConversationsMessagesCleanupHandler conversationsMessagesCleanupHandler,
    DoAddVideoServerCommandHandler doAddVideoServerCommandHandler,
    DoRemoveVideoServerCommandHandler doRemoveVideoServerCommandHandler,
    DoRoomsCleanupCommandHandler doRoomsCleanupCommandHandler,
    FlushConversationsCacheHandler flushConversationsCacheHandler,
    ResetRoomHashHandler resetRoomHashHandler,
    ResetUserRoomHashCommandHandler resetUserRoomHashCommandHandler,
    UsersCleanupHandler usersCleanupHandler
  )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mChatModuleSwitches = chatModuleSwitches;
    mGetBuddyListHandler = getBuddyListHandler;
    mGetRoomsHandler = getRoomsHandler;
    mGetServerStatusHandler = getServerStatusHandler;
    mGetSpacesHandler = getSpacesHandler;
    mImportFromMariaDBHandler = importFromMariaDBHandler;
    mMoveAllRoomHandler = moveAllRoomHandler;
    mMoveRoomHandler = moveRoomHandler;
    mRedoAutoMigrationsHandler = redoAutoMigrationsHandler;
    mAddOwnerHandler = addOwnerHandler;
    mChangeRoomDomainHandler = changeRoomDomainHandler;
    mConversationsMessagesCleanupHandler = conversationsMessagesCleanupHandler;
    mDoAddVideoServerCommandHandler = doAddVideoServerCommandHandler;
    mDoRemoveVideoServerCommandHandler = doRemoveVideoServerCommandHandler;
    mDoRoomsCleanupCommandHandler = doRoomsCleanupCommandHandler;
    mFlushConversationsCacheHandler = flushConversationsCacheHandler;
    mResetRoomHashHandler = resetRoomHashHandler;
    mResetUserRoomHashCommandHandler = resetUserRoomHashCommandHandler;
    mUsersCleanupHandler = usersCleanupHandler;
  }

  /**
   * Each put pairs a key string with a handler instance. Keys do not always follow the class name:
   * doMoveAllRooms maps to MoveAllRoomHandler and doImportFromMariaDB to ImportFromMariaDBHandler,
   * so search by key when tracing a request.
   */
  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    papiHandlerProviderMap.put("getBuddyList", mGetBuddyListHandler);
    papiHandlerProviderMap.put("getRooms", mGetRoomsHandler);
    papiHandlerProviderMap.put("getServerStatus", mGetServerStatusHandler);
    papiHandlerProviderMap.put("getSpaces", mGetSpacesHandler);
    papiHandlerProviderMap.put("doImportFromMariaDB", mImportFromMariaDBHandler);
    papiHandlerProviderMap.put("doMoveAllRooms", mMoveAllRoomHandler);
    papiHandlerProviderMap.put("doMoveRoom", mMoveRoomHandler);
    papiHandlerProviderMap.put("doRedoAutoMigrations", mRedoAutoMigrationsHandler);
    // The v3 handlers start here. Their keys drop the Command suffix of classes such as
    // DoAddVideoServerCommandHandler, which is stored under doAddVideoServer.
    papiHandlerProviderMap.put("doAddOwner", mAddOwnerHandler);
    papiHandlerProviderMap.put("doChangeRoomDomain", mChangeRoomDomainHandler);
    papiHandlerProviderMap.put("doConversationsMessagesCleanup", mConversationsMessagesCleanupHandler);
    papiHandlerProviderMap.put("doAddVideoServer", mDoAddVideoServerCommandHandler);
    papiHandlerProviderMap.put("doRemoveVideoServer", mDoRemoveVideoServerCommandHandler);
    papiHandlerProviderMap.put("doRoomsCleanup", mDoRoomsCleanupCommandHandler);
    papiHandlerProviderMap.put("doFlushConversationsCache", mFlushConversationsCacheHandler);
    papiHandlerProviderMap.put("doResetRoomHash", mResetRoomHashHandler);
    papiHandlerProviderMap.put("doResetUserRoomHash", mResetUserRoomHashCommandHandler);
    papiHandlerProviderMap.put("doUsersCleanup", mUsersCleanupHandler);

    // The shared handlers are added last, after all eighteen chat keys. The factory gets
    // ModuleName.TEAM and the chat switches, and the populator it returns fills the same map.
    papiHandlerProviderMap.populate(mCommonPapiHandlerPopulatorFactory.create(ModuleName.TEAM, mChatModuleSwitches));
  }
}
