package com.jalretia.modules.admin.proxies;

import com.google.inject.assistedinject.Assisted;

/**
 * Builds the logging proxy of one admin SOAP request; the two extractors have the same type, so
 * they are told apart by name.
 */
public interface AdminProxyFactory
{
  AdminProxy create(
    String name,
    @Assisted("initial") AdditionalInformationExtractor initialInformationExtractor,
    @Assisted("additional") AdditionalInformationExtractor additionalInformationExtractor
  );
}
