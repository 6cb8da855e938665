/*
 * Stand-in for the host mail server's ZAL layer: CreateFolderPath, the view of a logged create-folder-path operation that
 * reads the ids of the folders along the path from the fields the operation recorded (the first int[] field).
 */
package org.openzal.zal.redolog.op;

public class CreateFolderPath
{
  private final RedoableOp mOp;

  public CreateFolderPath(RedoableOp op)
  {
    mOp = op;
  }

  public int[] getFolderIds()
  {
    return mOp.firstField(int[].class);
  }
}
