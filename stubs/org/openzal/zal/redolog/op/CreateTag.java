/*
 * Stand-in for the host mail server's ZAL layer: CreateTag, the view of a logged create-tag operation that
 * reads the new tag's id from the fields the operation recorded (the first Integer field).
 */
package org.openzal.zal.redolog.op;

public class CreateTag
{
  private final RedoableOp mOp;

  public CreateTag(RedoableOp op)
  {
    mOp = op;
  }

  public int getTagId()
  {
    return mOp.firstField(Integer.class);
  }
}
