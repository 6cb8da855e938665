package com.jalretia.modules.mobile.v2.engine.devices;

/**
 * A device with the counts of what it holds: the items of each kind recorded in its sync states,
 * the items that could not be sent to it and the shared folders it synchronizes.
 */
public class DeviceStatistics extends FullDeviceInfo
{
  private final int mNumEmails;
  private final int mNumEvents;
  private final int mNumContacts;
  private final int mNumTasks;
  private final int mNumBadItems;
  private final int mNumRemoteFolders;

  public DeviceStatistics(FullDeviceInfo info, int numEmails, int numEvents, int numContacts, int numTasks,
                          int numBadItems, int numRemoteFolders)
  {
    super(info, info.getLastPingTimeout(), info.isOnline(), info.getLastIp(), info.getServer());
    mNumEmails = numEmails;
    mNumEvents = numEvents;
    mNumContacts = numContacts;
    mNumTasks = numTasks;
    mNumBadItems = numBadItems;
    mNumRemoteFolders = numRemoteFolders;
  }

  public int getNumEmails()
  {
    return mNumEmails;
  }

  public int getNumEvents()
  {
    return mNumEvents;
  }

  public int getNumContacts()
  {
    return mNumContacts;
  }

  public int getNumTasks()
  {
    return mNumTasks;
  }

  public int getNumBadItems()
  {
    return mNumBadItems;
  }

  public int getNumRemoteFolders()
  {
    return mNumRemoteFolders;
  }

  public boolean hasMobilePassword()
  {
    return getRecoveryPassword() != null && !getRecoveryPassword().isEmpty();
  }
}
