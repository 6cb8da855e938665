/*
 * Feeds changes to the global list of content extractor endpoints into
 * EndpointContentExtractorManager, which rebuilds its endpoint rotation from them; per-instance
 * changes do nothing.
 */
package com.jalretia.modules.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.powerstore.index.remoteextraction.EndpointContentExtractorManager;

import java.util.Collection;

public class ContentExtractorAttributeListener implements ConfigListener<Collection<String>>
{
  private final EndpointContentExtractorManager endpointContentExtractorManager;

  @Inject
  public ContentExtractorAttributeListener(
    EndpointContentExtractorManager endpointContentExtractorManager
  )
  {
    this.endpointContentExtractorManager = endpointContentExtractorManager;
  }

  @Override
  public void update(
    Attribute attribute, Collection<String> newValue, Collection<String> oldValue
  )
  {
    // The raw collection is handed over as is; the manager drops blank entries and duplicates, and
    // an empty result turns remote extraction off.
    endpointContentExtractorManager.updateEndpoints( newValue );
  }

  @Override
  public void update(
    AttributeInstanceId attributeInstanceId, Collection<String> newValue,
    Collection<String> oldValue
  )
  {
    //global setting
  }
}
