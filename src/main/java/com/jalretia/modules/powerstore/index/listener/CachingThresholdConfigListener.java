/*
 * Passes changes of a global long setting straight to ProxyCachedHandler as its caching threshold;
 * only attribute-level updates have any effect.
 */
package com.jalretia.modules.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.powerstore.index.ProxyCachedHandler;

public class CachingThresholdConfigListener implements ConfigListener<Long>
{
  private ProxyCachedHandler mProxyCachedHandler;


  @Inject
  public CachingThresholdConfigListener( ProxyCachedHandler proxyCachedHandler )
  {
    mProxyCachedHandler = proxyCachedHandler;
  }

  @Override
  public void update( Attribute attribute, Long newValue, Long oldValue )
  {
    // The old value is ignored, so the handler receives every update, even one that leaves the
    // value the same.
    mProxyCachedHandler.updateCachingThreshold( newValue );
  }

  @Override
  public void update( AttributeInstanceId attributeInstanceId, Long newValue, Long oldValue )
  {
    //This is a global config
    //No-Op
  }
}
