package com.jalretia.modules.powerstore.services.bulkdelete;

import org.json.JSONObject;

/**
 * One path to delete from a store, file or directory, with the message of its failure if it could
 * not be deleted.
 */
public class BulkDeleteEntry
{
  private final String  mPath;
  private final boolean mIsDirectory;
  private String        mMessage;

  public BulkDeleteEntry(String path, boolean isDirectory)
  {
    mPath = path;
    mIsDirectory = isDirectory;
    mMessage = null;
  }

  public String getPath()
  {
    return mPath;
  }

  public boolean isDirectory()
  {
    return mIsDirectory;
  }

  public BulkDeleteEntry setMessage(String message)
  {
    mMessage = message;
    return this;
  }

  public String getMessage()
  {
    return mMessage;
  }

  public String toJsonString()
  {
    JSONObject json = new JSONObject();
    json.put("path", mPath);
    json.put("isDirectory", mIsDirectory);
    if (mMessage != null)
    {
      json.put("message", mMessage);
    }
    return json.toString();
  }
}
