/*
 * Carries an IQ error reply: a type string and a collection of IqError entries. The errors can be
 * passed either as varargs or as a ready collection, and interpret dispatches like the other
 * events here.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.ChatAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.Arrays;
import java.util.Collection;

public class ZxEventIqError extends Event {

   private final String mType;
   private final Collection<IqError> mErrors;

   /**
    * Arrays.asList gives a fixed-size list backed by the varargs array. Calling with no errors
    * yields an empty list, and add or remove on the result throws UnsupportedOperationException.
    */
   public ZxEventIqError(EventId id, ChatAddress sender, Target target, String type, IqError... errors) {
      this(id, sender, target, type, Arrays.asList(errors));
   }

   public ZxEventIqError( EventId id, ChatAddress sender, Target target, String type, Collection<IqError> errors ) {
      super(id, sender, target);

      mType = type;
      // Kept by reference; later changes by the caller show through getErrors.
      mErrors = errors;
   }

   public Collection<IqError> getErrors() {
      return mErrors;
   }

   public String getType() {
      return mType;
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
