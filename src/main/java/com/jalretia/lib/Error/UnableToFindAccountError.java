/*
 * Blocking error for an account that cannot be found, named by a String or an Account and built
 * with or without an owning operation. Each constructor writes the "account" detail and replaces a
 * null argument with the text "[null]". A bare null literal matches both the String and the
 * Account overload, so callers must cast it, for example (String) null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

import org.openzal.zal.Account;

public class UnableToFindAccountError extends OperationBlockingError {
   public UnableToFindAccountError( String account ) {
      super( ErrorCodes.UNABLE_TO_FIND_ACCOUNT );
      setDetail( "account", ( account == null ) ? "[null]" : account );
   }

   public UnableToFindAccountError( Account authAccount ) {
      super( ErrorCodes.UNABLE_TO_FIND_ACCOUNT );
      // For an Account, the value stored is the name from getName(), not the object itself.
      setDetail( "account", ( authAccount == null ) ? "[null]" : authAccount.getName() );
   }

   public UnableToFindAccountError( ZEOperation op , String account ) {
      super( op, ErrorCodes.UNABLE_TO_FIND_ACCOUNT );
      setDetail( "account", ( account == null ) ? "[null]" : account );
   }

   public UnableToFindAccountError( ZEOperation op , Account account ) {
      super( op, ErrorCodes.UNABLE_TO_FIND_ACCOUNT );
      setDetail( "account", ( account == null ) ? "[null]" : account.getName() );
   }
}
