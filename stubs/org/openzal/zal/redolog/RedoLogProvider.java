/*
 * Stand-in for the host mail server's ZAL layer: RedoLogProvider, the host's redo log as seen by an
 * extension. The server has one redo log, so every instance shares the listeners registered with
 * it, and hands each committed operation to them in the order they were added.
 */
package org.openzal.zal.redolog;

import org.openzal.zal.redolog.op.RedoableOp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RedoLogProvider
{
  private static final List<RedoLogListener> sListeners = new CopyOnWriteArrayList<RedoLogListener>();

  public void addListener(RedoLogListener listener)
  {
    sListeners.add(listener);
  }

  public void removeListener(RedoLogListener listener)
  {
    sListeners.remove(listener);
  }

  public void commit(RedoableOp op)
  {
    for (RedoLogListener listener : sListeners)
    {
      listener.commit(op);
    }
  }
}
