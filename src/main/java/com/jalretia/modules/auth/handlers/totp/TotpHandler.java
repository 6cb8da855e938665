/*
 * Bundles the generate, list and delete TOTP handlers, keyed "generate", "list" and "delete", into
 * one DispatchCommandHandler through entries(...).
 */
package com.jalretia.modules.auth.handlers.totp;

import com.jalretia.modules.auth.handlers.DispatchCommandHandler;

import javax.inject.Inject;

public class TotpHandler extends DispatchCommandHandler {

  @Inject
  public TotpHandler(
      GenerateTotpHandler generateTotpHandler,
      ListTotpHandler listTotpHandler,
      DeleteTotpHandler deleteTotpHandler
  ) {
    super(
        entries(
            generateTotpHandler,
            listTotpHandler,
            deleteTotpHandler
        )
    );
  }

}
