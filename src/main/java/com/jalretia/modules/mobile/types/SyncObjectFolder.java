package com.jalretia.modules.mobile.types;

import java.io.Serializable;

/**
 * A folder of a Ping as the previous synchronization engine kept it: its id and its class.
 */
public class SyncObjectFolder implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final long   mId;
  private final String mFolderClass;

  public SyncObjectFolder(long id, String folderClass)
  {
    mId = id;
    mFolderClass = folderClass;
  }

  public long getId()
  {
    return mId;
  }

  public String getFolderClass()
  {
    return mFolderClass;
  }
}
