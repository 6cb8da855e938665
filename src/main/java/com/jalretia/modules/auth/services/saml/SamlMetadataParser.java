package com.jalretia.modules.auth.services.saml;

import com.onelogin.saml2.settings.IdPMetadataParser;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Map;

/**
 * Reads the metadata an identity provider publishes into settings named as the SAML library names
 * them.
 */
public class SamlMetadataParser {

  /**
   * Only https addresses are read; any other is refused as FileNotFoundException.
   */
  public Map<String, Object> parseRemoteXML(String url) throws Exception {
    final URL metadataUrl = new URL(url);
    if (!"https".equalsIgnoreCase(metadataUrl.getProtocol())) {
      throw new FileNotFoundException(url);
    }
    return IdPMetadataParser.parseRemoteXML(metadataUrl);
  }

  public Map<String, Object> parseUnsecureRemoteXML(String url) throws Exception {
    return IdPMetadataParser.parseRemoteXML(new URL(url));
  }
}
