/*
 * Carries an IQ result reply as a query string and a collection of feature strings, both stored by
 * reference and returned as they are. interpret prefers the ZxEventInterpreter overload and
 * otherwise falls back to the plain EventInterpreter.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.Collection;

public class ZxEventIqResult extends Event {

   private final String mQuery;
   private final Collection<String> mFeatures;

   public ZxEventIqResult( EventId eventId, SpecificAddress senderAddress, Target target, String query, Collection<String> features ) {
      super(eventId, senderAddress, target);

      mQuery = query;
      mFeatures = features;
   }

   public String getQuery() {
      return mQuery;
   }

   public Collection<String> getFeatures() {
      return mFeatures;
   }

   @Override
   public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException {
      if( interpreter instanceof ZxEventInterpreter )
      {
         return ((ZxEventInterpreter<T>)interpreter).interpret( this );
      }
      else
      {
         return interpreter.interpret( this );
      }
   }
}
