/*
 * Stand-in for the host mail server's ZAL layer: RedoLogListener, told of each mailbox operation
 * the redo log commits.
 */
package org.openzal.zal.redolog;

import org.openzal.zal.redolog.op.RedoableOp;

public interface RedoLogListener
{
  void commit(RedoableOp op);
}
