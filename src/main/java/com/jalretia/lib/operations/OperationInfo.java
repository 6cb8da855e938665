/*
 * Holds the fixed description of one operation, set once in the constructor and only read
 * afterwards. The manager uses it to key operations by id, to match conflicts by module and group
 * set, to decide on notices and to tag log lines. getMonitorCommand derives the command text that
 * follows the operation from the id, the module and the license-mode setting.
 */
package com.jalretia.lib.operations;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;

import java.util.Set;

/**
 * What an operation is, fixed when it is built: its id, names, module, groups, who asked for it
 * and from where, and whether it reports feedback, sends start and completion notices and writes
 * its own log.
 */
public class OperationInfo
{
  private final OperationId mId;
  private final String mName;
  private final String mDescriptiveName;
  private final ModuleName mModuleName;
  private final boolean mVisibleByUser;
  private final boolean mSupportFeedback;
  /**
   * Passed straight to each notification the manager sends for this operation.
   */
  private final Set<String> mAdditionalNotificationAddresses;
  private final String mOrigin;
  /**
   * For legacy operations this is empty when no requester account is set.
   */
  private final String mRequesterAddress;
  /**
   * Compared with equals by the manager, so operations with the same groups in any order count as
   * the same set.
   */
  private final OperationGroupSet mOperationGroups;
  private final boolean mMustNotify;
  private final boolean mDedicatedLog;

  public OperationInfo(
    OperationId id,
    String name,
    String descriptiveName,
    ModuleName moduleName,
    boolean visibleByUser,
    boolean supportFeedback,
    Set<String> additionalNotificationAddresses,
    String origin,
    String requesterAddress,
    OperationGroupSet operationGroups,
    boolean mustNotify,
    boolean dedicatedLog
  )
  {
    mId = id;
    mName = name;
    mDescriptiveName = descriptiveName;
    mModuleName = moduleName;
    mVisibleByUser = visibleByUser;
    mSupportFeedback = supportFeedback;
    // Kept by reference, so later changes the caller makes to the set show through here.
    mAdditionalNotificationAddresses = additionalNotificationAddresses;
    mOrigin = origin;
    mRequesterAddress = requesterAddress;
    mOperationGroups = operationGroups;
    mMustNotify = mustNotify;
    mDedicatedLog = dedicatedLog;
  }

  public OperationId getId()
  {
    return mId;
  }

  public String getName()
  {
    return mName;
  }

  public String getDescriptiveName()
  {
    return mDescriptiveName;
  }

  public ModuleName getModuleName()
  {
    return mModuleName;
  }

  public boolean isVisibleByUser()
  {
    return mVisibleByUser;
  }

  public boolean supportFeedback()
  {
    return mSupportFeedback;
  }

  public Set<String> getAdditionalNotificationAddresses()
  {
    return mAdditionalNotificationAddresses;
  }

  public String getOrigin()
  {
    return mOrigin;
  }

  public String getRequesterAddress()
  {
    return mRequesterAddress;
  }

  public OperationGroupSet getOperationGroups()
  {
    return mOperationGroups;
  }

  public boolean mustNotify()
  {
    return mMustNotify;
  }

  public boolean hasDedicatedLog()
  {
    return mDedicatedLog;
  }

  /**
   * The command that follows this operation, the same one the started notice prints.
   */
  public String getMonitorCommand()
  {
    // Reads license-mode, defaulting to "jalretia". Only "zxmig" selects the migration form; any
    // other value gives "zxsuite <module command> monitor <uuid>".
    if (ZEConfig.get("license-mode", "jalretia").equals("zxmig"))
    {
      return "zxmig migration monitor " + mId;
    }
    return "zxsuite " + mModuleName.getModuleCommandName() + " monitor " + mId;
  }

  @Override
  public String toString()
  {
    // Used as the operation's label in the manager's log lines.
    return "UUID=" + mId + " module=" + mModuleName + " name=" + mName;
  }
}
