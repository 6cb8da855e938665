/*
 * Moves every file from the old admin log directory into the new one when this server's
 * adminLogPath attribute changes. start registers the listener for that one attribute instance and
 * stop unregisters it. Of the two update overloads, only the one taking an Attribute does any
 * work. The one taking an AttributeInstanceId has an empty body.
 */
package com.jalretia.modules.admin.listeners;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.Provisioning;

@Singleton
public class AdminAttributesListener implements Service, ConfigListener<String>
{
  private final ConfigListenerManager mConfigListenerManager;
  private final ConfigProvider        mConfigProvider;
  private final Provisioning          mProvisioning;
  private final AttributeList         mAttributeList;

  @Inject
  public AdminAttributesListener(
      final ConfigListenerManager configListenerManager,
      final ConfigProvider configProvider,
      final Provisioning provisioning,
      final AttributeList attributeList
  )
  {
    mConfigListenerManager = configListenerManager;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mAttributeList = attributeList;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The key combines server config type, the local server's id and adminLogPath, so only changes
    // to this server's value are delivered here.
    mConfigListenerManager.registerOnAttributeInstanceId(this, Collections.singletonList(new AttributeInstanceId(
        ConfigType.server,
        mProvisioning.getLocalServer().getId(),
        mAttributeList.adminLogPath
    )));
  }

  @Override
  public void stop()
  {
    mConfigListenerManager.unregister(this);
  }

  @Override
  public void update(AttributeInstanceId attributeInstanceId, String newValue, String oldValue)
  {

  }

  @Override
  public void update(Attribute attribute, String newValue, String oldValue)
  {
    // Both values are used directly as directory paths, and a failed move leaves the file in the
    // old directory.
    File oldDir = new File(oldValue);
    File newDir = new File(newValue);

    ZELog.backup.info("Update attribute adminLogPath old:" + oldValue + " new:" + newValue);
    // listFiles returns null when the old path is not a readable directory, so nothing is moved in
    // that case.
    File[] fileArray = oldDir.listFiles();
    if (fileArray != null && fileArray.length > 0) {
      for (File file : fileArray) {
        try {
          // createDestDir is false, so the new directory must already exist, or every move fails
          // and is logged.
          FileUtils.moveFileToDirectory(file, newDir, false);
          ZELog.admin.info("Moved " + file.getName() + " in " + newDir.getName());
        } catch (IOException e) {
          // A failure is logged per file and the loop carries on, so one bad file does not stop
          // the rest.
          ZELog.admin.err(ZEUtils.exceptionToString(e));
          ZELog.admin.err("Couldn't move " + file.getName() + " in " + newDir.getName());
        }
      }
    }
  }
}
