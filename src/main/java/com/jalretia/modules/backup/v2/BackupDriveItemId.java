/*
 * Item id of a drive node inside an account, kept in the drive_ items directory and encoded with
 * the type name drive. Two ids are equal when their account and node id match.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.exceptions.DriveError;

import org.openzal.zal.ZimbraId;

/**
 * A drive node of an account, by its node uuid (a version given for it is not kept).
 */
public class BackupDriveItemId extends BackupItemId
{
  static final String TYPE = "drive";

  private final String mNodeId;

  public BackupDriveItemId(ZimbraId accountId, String nodeId)
  {
    this(accountId, nodeId, 0);
  }

  public BackupDriveItemId(String accountId, String nodeId)
  {
    this(new ZimbraId(accountId), nodeId, 0);
  }

  public BackupDriveItemId(String accountId, String nodeId, int version)
  {
    this(new ZimbraId(accountId), nodeId, version);
  }

  /**
   * Because the version is dropped, ids built for versions 1 and 2 of one node are equal and
   * encode to the same string.
   */
  public BackupDriveItemId(ZimbraId accountId, String nodeId, int version)
  {
    super(accountId);
    mNodeId = nodeId;
  }

  /**
   * Parses "accountId/nodeId".
   */
  public static BackupDriveItemId fromString(String id)
  {
    // Splits at the first '/': "a1/n7" gives account a1 and node n7, and the result always carries
    // version 0.
    int separator = id.indexOf('/');
    return new BackupDriveItemId(id.substring(0, separator), id.substring(separator + 1));
  }

  public String getNodeId()
  {
    return mNodeId;
  }

  public DriveNodeId getDriveNodeId(DriveUserFactory driveUserFactory) throws DriveError
  {
    // Resolving the node needs the drive user factory and may fail with DriveError; the stored
    // fields alone give only the two strings.
    return DriveNodeId.fromString(mAccountId.getId(), mNodeId, driveUserFactory);
  }

  @Override
  public String onlyIdWithoutAccount()
  {
    return mNodeId;
  }

  @Override
  public String directoryPrefix()
  {
    return "drive_";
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
