package com.jalretia.modules.auth.services.saml;

import com.jalretia.lib.Try;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Turns SAML settings into the library's settings, to check them or publish the service provider
 * metadata.
 */
public class SamlPropertiesMetadataFactory {

  private final SamlPropertyAdapter samlPropertyAdapter;

  @Inject
  public SamlPropertiesMetadataFactory(SamlPropertyAdapter samlPropertyAdapter) {
    this.samlPropertyAdapter = samlPropertyAdapter;
  }

  public SamlPropertiesMetadata create(SamlProperties samlProperties) {
    return new SamlPropertiesMetadata(samlProperties);
  }

  public class SamlPropertiesMetadata {

    private final SamlProperties samlProperties;

    private SamlPropertiesMetadata(SamlProperties samlProperties) {
      this.samlProperties = samlProperties;
    }

    private Saml2Settings settings() {
      return new SettingsBuilder()
          .fromProperties(samlProperties.toProperties(samlPropertyAdapter))
          .build();
    }

    /**
     * What the library finds wrong in the settings; empty when they are usable.
     */
    public List<String> validateProperties() {
      return Try.of(() -> settings().checkSettings())
          .getOrElse(err -> Collections.singletonList(String.valueOf(err.getMessage())));
    }

    public Try<String> encodeMetadata() {
      return Try.of(() -> settings().getSPMetadata());
    }
  }
}
