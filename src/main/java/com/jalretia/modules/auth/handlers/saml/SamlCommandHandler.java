/*
 * Groups the delete, import, get, update and validate SAML handlers into one
 * DispatchCommandHandler. Each handler is identified by the key it passes to its
 * KeyedZEPAPIHandler constructor.
 */
package com.jalretia.modules.auth.handlers.saml;

import com.jalretia.modules.auth.handlers.DispatchCommandHandler;

import javax.inject.Inject;

public class SamlCommandHandler extends DispatchCommandHandler
{

  @Inject
  public SamlCommandHandler(
    DeleteSamlHandler deleteSamlHandler,
    ImportSamlHandler importSamlHandler,
    GetSamlHandler getSamlHandler,
    UpdateSamlHandler updateSamlHandler,
    ValidateSamlHandler validateSamlHandler
  )
  {
    super(DispatchCommandHandler.entries(
        deleteSamlHandler,
        importSamlHandler,
        getSamlHandler,
        updateSamlHandler,
        validateSamlHandler
    ));
  }
}
