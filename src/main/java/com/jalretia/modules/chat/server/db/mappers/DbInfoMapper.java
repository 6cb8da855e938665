package com.jalretia.modules.chat.server.db.mappers;

import com.google.inject.Inject;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.tordara.jalretia.modules.chat.server.db.providers.DbInfo;

/**
 * Reads the chat database information, reporting a database that cannot be read as a
 * ChatDbException.
 */
public class DbInfoMapper
{
  private final ChatDbHandler mChatDbHandler;

  @Inject
  public DbInfoMapper(ChatDbHandler chatDbHandler)
  {
    mChatDbHandler = chatDbHandler;
  }

  public DbInfo get() throws ChatDbException
  {
    try
    {
      return mChatDbHandler.getDatabaseInfo();
    }
    catch( RuntimeException e )
    {
      throw new ChatDbException(e);
    }
  }
}
