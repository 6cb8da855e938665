/*
 * Item id of the account itself: the inner id is the account id, the directory prefix is empty and
 * isAccount answers true. Its toString is the bare account id instead of "id/id", so
 * encodeToStringWithType gives "account:<id>", which decoding passes straight to the String
 * constructor.
 */
package com.jalretia.modules.backup.v2;

import org.openzal.zal.ZimbraId;

/**
 * The account itself, stored as accounts/<accountId>/account_info.
 */
public class BackupAccountItemId extends BackupItemId
{
  static final String TYPE = "account";

  public BackupAccountItemId(ZimbraId accountId)
  {
    super(accountId);
  }

  public BackupAccountItemId(String accountId)
  {
    this(new ZimbraId(accountId));
  }

  @Override
  public String onlyIdWithoutAccount()
  {
    return mAccountId.getId();
  }

  @Override
  public String directoryPrefix()
  {
    return "";
  }

  @Override
  protected String getTypeName()
  {
    return TYPE;
  }

  @Override
  public boolean isAccount()
  {
    return true;
  }

  @Override
  public <T> T interpret(BackupItemInterpreter<T> interpreter)
  {
    return interpreter.interpret(this);
  }

  @Override
  public String toString()
  {
    return mAccountId.getId();
  }
}
