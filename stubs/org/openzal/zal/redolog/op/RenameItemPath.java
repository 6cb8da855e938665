/*
 * Stand-in for the host mail server's ZAL layer: RenameItemPath, the view of a logged rename-item-path operation that
 * reads the ids of the folders along the new path from the fields the operation recorded (the first int[] field).
 */
package org.openzal.zal.redolog.op;

public class RenameItemPath
{
  private final RedoableOp mOp;

  public RenameItemPath(RedoableOp op)
  {
    mOp = op;
  }

  public int[] getFolderIds()
  {
    return mOp.firstField(int[].class);
  }
}
