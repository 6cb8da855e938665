/*
 * Item id of a chat object inside an account, kept in the chat_ items directory and encoded with
 * the type name chat.
 */
package com.jalretia.modules.backup.v2;

import org.openzal.zal.ZimbraId;

/**
 * A chat object of an account, by its chat id.
 */
public class BackupChatItemId extends BackupItemId
{
  static final String TYPE = "chat";

  private final String mChatId;

  public BackupChatItemId(ZimbraId accountId, String chatId)
  {
    super(accountId);
    mChatId = chatId;
  }

  public BackupChatItemId(String accountId, String chatId)
  {
    this(new ZimbraId(accountId), chatId);
  }

  /**
   * Parses "accountId/chatId".
   */
  public static BackupChatItemId fromString(String id)
  {
    // Splits at the first '/': "a1/c/2" gives account a1 and chat id c/2. With no '/', indexOf
    // returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
    int separator = id.indexOf('/');
    return new BackupChatItemId(id.substring(0, separator), id.substring(separator + 1));
  }

  @Override
  public String onlyIdWithoutAccount()
  {
    return mChatId;
  }

  @Override
  public String directoryPrefix()
  {
    return "chat_";
  }

  @Override
  protected String getTypeName()
  {
    return TYPE;
  }

  @Override
  public <T> T interpret(BackupItemInterpreter<T> interpreter)
  {
    return interpreter.interpret(this);
  }
}
