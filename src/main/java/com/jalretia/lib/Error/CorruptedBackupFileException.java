/*
 * Error for a corrupted backup file, keeping the file text and account id both as fields and as
 * "file" and "account" details. getStrippedMessage produces a message with the account replaced by
 * a placeholder.
 */
package com.jalretia.lib.Error;

public class CorruptedBackupFileException extends ZxError
{
  private final String mFile;
  private final String mAccount;

  public String getFile()
  {
    return mFile;
  }

  public String getAccount()
  {
    return mAccount;
  }

  /**
   * The errorMessage argument is stored as the file value, and accountID as the account, under the
   * default CORRUPTED_BACKUP_FILE code.
   */
  public CorruptedBackupFileException(String errorMessage, String accountID)
  {
    super(ErrorCodes.CORRUPTED_BACKUP_FILE);
    this.setDetail("file", errorMessage);
    this.setDetail("account", accountID);
    mAccount = accountID;
    mFile = errorMessage;
  }

  /**
   * Same as the other constructor, but with a caller-chosen code.
   */
  public CorruptedBackupFileException(ErrorCode code, String errorMessage, String accountID)
  {
    super(code);
    mFile = errorMessage;
    mAccount = accountID;
    this.setDetail("file", errorMessage);
    this.setDetail("account", accountID);
  }

  /**
   * Temporarily swaps the account detail for a placeholder, reads the message, then restores
   * mAccount. The restore must follow the read, or later getMessage calls would keep showing the
   * placeholder.
   */
  @Override
  public String getStrippedMessage()
  {
    setDetail("account", "'Information not available'");
    String message = getMessage();
    setDetail("account", mAccount);
    return message;
  }
}
