/*
 * Loads and saves a domain's SAML properties through DomainConfig after resolving the domain by
 * name with Provisioning. Every public method returns a Try, and a domain that assertDomainByName
 * rejects becomes a failed Try instead of a thrown exception.
 */
package com.jalretia.modules.auth.handlers.saml;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.auth.services.saml.SamlPropertyAdapter;
import com.jalretia.modules.config.papi.ConfigProvider;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SamlPropertiesRepository
{

  private final Provisioning mProvisioning;
  private final DomainConfig mDomainConfig;
  private final SamlPropertyAdapter mSamlPropertyAdapter;

  public SamlPropertiesRepository(
    Provisioning provisioning,
    DomainConfig domainConfig,
    SamlPropertyAdapter samlPropertyAdapter
  )
  {
    mProvisioning = provisioning;
    mDomainConfig = domainConfig;
    mSamlPropertyAdapter = samlPropertyAdapter;
  }

  /**
   * This is the injection constructor. It takes the DomainConfig from ConfigProvider once, at
   * construction, and delegates to the other constructor.
   */
  @Inject
  public SamlPropertiesRepository(
    Provisioning provisioning,
    ConfigProvider configProvider,
    SamlPropertyAdapter samlPropertyAdapter
  )
  {
    this(provisioning, configProvider.getDomainConfig(), samlPropertyAdapter);
  }

  /**
   * The SAML properties lookup is also wrapped in Try.of, so a config read failure fails the Try
   * just like an unknown domain does.
   */
  public Try<SamlProperties> byDomain(String domainName)
  {
    return domainByName(domainName)
      .flatMap((domain) -> Try.of(() -> mDomainConfig.getSamlProperties(domain)));
  }

  public Try<Container> containerByDomain(String domainName)
  {
    return byDomain(domainName)
      .map((props) -> props.toContainer(mSamlPropertyAdapter));
  }

  private Try<Domain> domainByName(String domainName)
  {
    return Try.of(() -> mProvisioning.assertDomainByName(domainName));
  }

  /**
   * Serialises the properties with the adapter, writes the container to the domain, and returns
   * that same container. The handlers shown use the returned value only as a success marker.
   */
  public Try<Container> store(String domainName, SamlProperties samlProperties) {
    return domainByName(domainName)
      .map((domain) -> {
        final Container json = samlProperties.toContainer(mSamlPropertyAdapter);
        mDomainConfig.setSamlProperties(domain, json);
        return json;
      });
  }
}
