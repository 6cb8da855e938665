/*
 * Passes changes of a global long setting to ProxyCachedHandler as its new maximum cache size; the
 * listener keeps no state beyond the injected handler.
 */
package com.jalretia.modules.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.powerstore.index.ProxyCachedHandler;

public class CacheMaxSizeConfigListener implements ConfigListener<Long>
{
  private final ProxyCachedHandler mProxyCachedHandler;


  @Inject
  public CacheMaxSizeConfigListener( ProxyCachedHandler proxyCachedHandler )
  {
    mProxyCachedHandler = proxyCachedHandler;
  }

  @Override
  public void update( Attribute attribute, Long newValue, Long oldValue )
  {
    // Only the new value is forwarded and oldValue is not compared, so an update with an unchanged
    // value still reaches the handler.
    mProxyCachedHandler.updateCacheMaxSize( newValue );
  }

  @Override
  public void update( AttributeInstanceId attributeInstanceId, Long newValue, Long oldValue )
  {
    //This is a global config
    //No-Op
  }
}
