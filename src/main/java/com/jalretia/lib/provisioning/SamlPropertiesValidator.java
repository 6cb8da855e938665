/*
 * Validates a container of SAML settings used as an attribute value. validate first runs the basic
 * checks in getValidationErrors, required keys and parseable URLs. Only when they all pass does it
 * build metadata from the settings and add that metadata's own validation messages. Any collected
 * message makes it throw with the messages joined by newlines; otherwise the value is returned
 * unchanged.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.auth.services.saml.SamlPropertiesMetadataFactory;
import com.jalretia.modules.auth.services.saml.SamlProperty;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class SamlPropertiesValidator implements Attribute.Validator<Container>
{
  private final SamlPropertiesMetadataFactory samlPropertiesMetadataFactory;

  @Inject
  public SamlPropertiesValidator(
      final SamlPropertiesMetadataFactory samlPropertiesMetadataFactory
  )
  {
    this.samlPropertiesMetadataFactory = samlPropertiesMetadataFactory;
  }

  /**
   * Each must be present with a non-null string value.
   */
  private static final List<SamlProperty> mandatoryProperties = Arrays.asList(
      SamlProperty.spEntityId,
      SamlProperty.spAssertionConsumerServiceUrl,
      SamlProperty.idpEntityId,
      SamlProperty.idpSingleSignOnServiceUrl,
      SamlProperty.idpX509Certificate
  );

  /**
   * Checked only when present; two of these are also mandatory.
   */
  private static final List<SamlProperty> urlProperties = Arrays.asList(
      SamlProperty.spSingleLogoutServiceUrl,
      SamlProperty.spAssertionConsumerServiceUrl,
      SamlProperty.idpSingleSignOnServiceUrl,
      SamlProperty.idpSingleLogoutServiceUrl,
      SamlProperty.idpSingleLogoutServiceResponseUrl
  );

  @Override
  public Container validate(
      String attributeName, ObjectId objectId, @Nonnull Container value
  ) throws InvalidValueForAttributeError
  {
    List<String> errs = getValidationErrors( value );

    // Metadata is built only from settings that passed the basic checks, so it never sees a
    // missing required key or an unparseable URL.
    if( errs.isEmpty() )
    {
      errs.addAll(
          samlPropertiesMetadataFactory.create( SamlProperties.fromContainer( value ) ).validateProperties()
      );
    }

    if( errs.isEmpty() )
    {
      return value;
    }

    String errMsg = String.join( "\n", errs );
    throw new InvalidValueForAttributeError( attributeName, String.valueOf( value ), errMsg );
  }

  public List<String> getValidationErrors(Container value)
  {
    Stream<String> missingProperties = mandatoryProperties.stream()
                                                          .filter( prop -> Try.of( () -> value.getString( prop.getKey() ) == null )
                                                                              .orElse( true )
                                                          )
                                                          .map( prop -> prop.getKey() + " is required" );

    Stream<String> invalidUrlProperties =
        urlProperties.stream()
             .filter( prop ->
             {
               if( value.has( prop.getKey() ) )
               {
                 String pv = value.getString( prop.getKey() );
                 // A null value is left to the mandatory check, so a missing
                 // spAssertionConsumerServiceUrl yields only "is required", not a URL error as
                 // well.
                 return pv != null && Try.of( () -> new URL( pv ) ).isFailure();
               }
               else
               {
                 return false;
               }
             } )
             .map( prop -> prop.getKey() + " must be a valid url" );

    // Missing-key messages come before URL messages, each in list order.
    return Stream.concat( missingProperties, invalidUrlProperties ).collect(
        Collectors.toList() );
  }

}
