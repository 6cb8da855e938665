/*
 * Reports the number of configured video server instances to the analytics tracker, once at start
 * and again whenever the team video server instances attribute changes. start sends the current
 * count and then registers a listener on that attribute. stop unregisters the same listener
 * instance, which is built in the constructor.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.analytics.TeamMatomoTracker;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;

import java.util.Collections;

public class TeamHttpMatomoService implements Service
{
  private final TeamMatomoTracker           mTeamMatomoTracker;
  private final GlobalConfig                mGlobalConfig;
  private final ConfigListenerManager       mConfigListenerManager;
  private final ConfigListener<Object>      mConfigListener;
  private final AttributeList               mAttributeList;

  @Inject
  public TeamHttpMatomoService(
      TeamMatomoTracker teamMatomoTracker,
      GlobalConfig globalConfig,
      ConfigListenerManager configListenerManager,
      AttributeList attributeList
  )
  {
    mTeamMatomoTracker = teamMatomoTracker;
    mGlobalConfig = globalConfig;
    mConfigListenerManager = configListenerManager;
    // Both update overloads ignore the old and new values and recount the entries from the global
    // config, so the tracker receives the current total rather than a change.
    mConfigListener = new ConfigListener<Object>()
    {
      @Override
      public void update( Attribute attribute, Object newValue, Object oldValue )
      {
        mTeamMatomoTracker.sendRegisteredVideoServer(
            mGlobalConfig.getVideoServerInstancesConfigEntries().size()
        );
      }

      @Override
      public void update( AttributeInstanceId attributeInstanceId, Object newValue, Object oldValue )
      {
        mTeamMatomoTracker.sendRegisteredVideoServer(
            mGlobalConfig.getVideoServerInstancesConfigEntries().size()
        );
      }
    };
    mAttributeList = attributeList;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The count is sent before registering, so a value is reported even if the attribute never
    // changes.
    mTeamMatomoTracker.sendRegisteredVideoServer(
        mGlobalConfig.getVideoServerInstancesConfigEntries().size()
    );
    mConfigListenerManager.registerOnAttribute(
        mConfigListener,
        Collections.singletonList(
            mAttributeList.teamVideoServerInstances
        )
    );
  }

  @Override
  public void stop()
  {
    mConfigListenerManager.unregister( mConfigListener );
  }
}
