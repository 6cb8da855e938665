/*
 * Carries a roster delimiter string inside an event, defaulting to "::" when built with the
 * three-argument constructor. interpret prefers the ZxEventInterpreter overload and otherwise uses
 * the plain EventInterpreter.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.ChatAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

public class ZxEventRosterDelimiter extends Event {

   private final String mDelimeter;

   public ZxEventRosterDelimiter(EventId eventId, ChatAddress sender, Target target) {
      // The three-argument form always yields "::". Any other value needs the four-argument
      // constructor, which stores the value unchecked, null included.
      this(eventId, sender, target, "::");
   }

   public ZxEventRosterDelimiter( EventId eventId, ChatAddress sender, Target target, String delimeter ) {
      super(eventId, sender, target);

      mDelimeter = delimeter;
   }

   public String getDelimeter() {
      return mDelimeter;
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
