/*
 * Wraps event delivery with a per-thread trace. Any delivery made while another is still running
 * on the same thread is nested under it, and the outermost call writes one indented log entry for
 * the whole batch. The buffers live in a chain of Stack nodes held in a ThreadLocal. The outermost
 * call owns the head and clears it when it finishes or when a destination throws.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ChatLog;
import com.jalretia.modules.chat.server.address.SpecificAddress;

public class EventRouterDebug extends EventRouter
{

  public final static boolean sFullTrace = false;

  /**
   * Holds the head of the current thread's Stack chain. It is null whenever no delivery is in
   * progress on that thread.
   */
  private ThreadLocal<Stack> mThreadLocal = new ThreadLocal<Stack>();

  /**
   * Each node buffers the trace lines of one nesting depth. subStack points to a deeper delivery,
   * and returned marks a deeper call that has finished but whose text has not yet been merged.
   */
  private static class Stack
  {
    public StringBuilder stringBuilder = new StringBuilder();
    public Stack subStack              = null;
    public boolean returned            = false;
  }

  @Override
  public void deliverEvent( SpecificAddress targetAddress, Event event )
  {
    int indentationLevel      = 0;
    Stack currentStack        = new Stack();

    Stack stackHead = mThreadLocal.get();
    if( stackHead == null )
    {
      mThreadLocal.set( currentStack );
      stackHead = currentStack;
    }
    else
    {
      // Depth equals the length of the chain. Example: while the top call H is delivering, a
      // nested call finds no H.subStack, so it uses depth 1 and links a new node S1. A later
      // sibling call walks to S1 at depth 2, sees that S1 has returned, and steps back to depth 1
      // to reuse S1, so siblings share one buffer.
      indentationLevel = 1;
      Stack currentIt  = stackHead;
      while( currentIt.subStack != null )
      {
        currentIt = currentIt.subStack;
        ++indentationLevel;
      }
      // a nested delivery that already returned keeps writing into its own stack
      if( currentIt.returned )
      {
        --indentationLevel;
        currentIt.returned = false;
        currentStack = currentIt;
      }
      else
      {
        currentIt.subStack = currentStack;
      }
    }


    for( EventDestinationProvider eventDestinationProvider : mEventDestinationProviderList )
    {
      for( EventDestination destination : eventDestinationProvider.getDestinations( targetAddress ) )
      {
        // Starts as true, so a destination that throws is still recorded by the finally block
        // before the exception propagates.
        boolean accepted = true;
        try
        {
          accepted = destination.deliverEvent( event, targetAddress );
        }
        catch( Throwable ex )
        {
          ChatLog.log.crit( ZEUtils.exceptionToString( ex ) );
          if( currentStack == stackHead )
          {
            mThreadLocal.set( null );
          }
          throw ex;
        }
        finally
        {
          if( accepted )
          {
            currentStack.stringBuilder.append( '\n' );
            for( int n = 0; n < indentationLevel; ++n )
            {
              currentStack.stringBuilder.append( "    " );
            }
            currentStack.stringBuilder.append( event ).append( " => " ).append( destination.getClass().getSimpleName() );
            if( currentStack.subStack != null )
            {
              // Merges the nested deliveries' text just below this line. The next statement then
              // unlinks that node so the following destination starts fresh and does not repeat
              // the text.
              currentStack.stringBuilder.append( currentStack.subStack.stringBuilder );
            }
          }
          currentStack.subStack = null;
        }
      }
    }


    // Only the call that created the head logs and clears the thread state. A nested call only
    // marks its node returned, so the outer call merges it.
    if( currentStack == stackHead )
    {
      mThreadLocal.set( null );
      final String log = currentStack.stringBuilder.toString();
      if( !log.isEmpty() )
      {
        ChatLog.log.info("[thread=" + Thread.currentThread().getName() + "] Event delivery batch:" + log );
      }
    }
    else
    {
      currentStack.returned = true;
    }
  }
}
