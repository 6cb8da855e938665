/*
 * Stand-in for the host mail server's ZAL layer: CreateFolder, the view of a logged create-folder operation that
 * reads the new folder's id from the fields the operation recorded (the first Integer field).
 */
package org.openzal.zal.redolog.op;

public class CreateFolder
{
  private final RedoableOp mOp;

  public CreateFolder(RedoableOp op)
  {
    mOp = op;
  }

  public int getFolderId()
  {
    return mOp.firstField(Integer.class);
  }
}
