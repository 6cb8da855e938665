/*
 * Builds the credential command dispatcher from four keyed handlers, add, delete, update and list,
 * so each is reached through the key its own constructor passes to KeyedZEPAPIHandler.
 */
package com.jalretia.modules.auth.handlers.credential;

import com.jalretia.modules.auth.handlers.DispatchCommandHandler;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;

import javax.inject.Inject;

public class CredentialHandlersDispatcher extends DispatchCommandHandler
{
  @Inject
  public CredentialHandlersDispatcher(
      AddCredentialHandler addCredentialHandler,
      DeleteCredentialHandler deleteCredentialHandler,
      UpdateCredentialHandler updateCredentialHandler,
      ListCredentialsHandler listCredentialsHandler
  )
  {
    super(entries(new KeyedZEPAPIHandler[]{
      addCredentialHandler,
      deleteCredentialHandler,
      updateCredentialHandler,
        listCredentialsHandler
    }));
  }
}
