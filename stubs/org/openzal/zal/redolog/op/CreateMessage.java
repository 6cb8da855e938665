/*
 * Stand-in for the host mail server's ZAL layer: CreateMessage, the view of a logged create-message operation that
 * reads the new message's id from the fields the operation recorded (the first Integer field).
 */
package org.openzal.zal.redolog.op;

public class CreateMessage
{
  private final RedoableOp mOp;

  public CreateMessage(RedoableOp op)
  {
    mOp = op;
  }

  public int getMessageId()
  {
    return mOp.firstField(Integer.class);
  }
}
