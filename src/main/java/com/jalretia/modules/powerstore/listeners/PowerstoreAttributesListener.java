/*
 * Watches one server-level configuration value on the local server and calls refresh on the move
 * operation service when a change arrives through the Attribute overload of update. Registration
 * happens in start, so no notification can reach this listener before start runs, and stop
 * unregisters the same instance.
 */
package com.jalretia.modules.powerstore.listeners;

import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.powerstore.MoveOperationService;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

@Singleton
public class PowerstoreAttributesListener implements Service, ConfigListener<Long>
{

  private final ConfigListenerManager      mConfigListenerManager;
  private final MoveOperationService       mMoveOperationService;
  private final AttributeList              mAttributeList;
  private final Provisioning               mProvisioning;

  @Inject
  public PowerstoreAttributesListener(ConfigListenerManager configListenerManager,
                                      MoveOperationService moveOperationService,
                                      AttributeList attributeList,
                                      Provisioning provisioning)
  {
    mConfigListenerManager = configListenerManager;
    mMoveOperationService = moveOperationService;
    mAttributeList = attributeList;
    mProvisioning = provisioning;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The instance id combines server config scope, the local server's id and the move start time
    // attribute, so the registration covers this one attribute on this one server.
    AttributeInstanceId attributeInstanceId = new AttributeInstanceId(ConfigType.server, mProvisioning.getLocalServer().getId(), mAttributeList.powerstoreMoveStartTime);
    mConfigListenerManager.registerOnAttributeInstanceId(this, Collections.singletonList(attributeInstanceId));
  }

  @Override
  public void stop()
  {
    // Unregisters by instance, so the same object registered in start must be the one stopped.
    mConfigListenerManager.unregister(this);
  }

  /**
   * Left empty, so a change delivered through the instance-id overload does not trigger a refresh.
   */
  @Override
  public void update(AttributeInstanceId   instance, Long newValue, Long oldValue)
  {
  }

  @Override
  public void update(Attribute  attribute, Long newValue, Long oldValue)
  {
    // New and old values are ignored; any reported change only calls refresh.
    mMoveOperationService.refresh();
  }
}
