package com.jalretia.modules.auth.papi.entities.contracts;

import com.jalretia.lib.Container;

/**
 * What an added credential's response carries besides the credential, under its own key.
 */
public interface AddCredentialResponseData {

  String getJsonKey();

  Container toContainer();
}
