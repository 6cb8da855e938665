/*
 * Exposes system-wide settings: its attribute list is the system-type subset of AttributeList, and
 * its stores come from SystemConfigAccessor, which fills them when its service starts. The path,
 * size and store getters return attribute defaults and do not use the Server argument, so every
 * server sees the same values. setZimbraStores always throws UnsupportedOperationException.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.modules.powerstore.StoreDescriptor;

import java.util.Collection;
import java.util.List;

import org.openzal.zal.Server;

public class SystemConfig extends Config
{
  private static final ConfigType sType = ConfigType.system;

  private final SystemConfigAccessor mSystemConfigAccessor;
  private final AttributeList        mAttributeList;

  @Inject
  public SystemConfig(
      ConfigObjectAccessor configObjectAccessor,
      SystemConfigAccessor systemConfigAccessor,
      AttributeList attributeList
  )
  {
    super( configObjectAccessor );
    mSystemConfigAccessor = systemConfigAccessor;
    mAttributeList = attributeList;
  }

  @Override
  public List<Attribute> getAttributeList()
  {
    return mAttributeList.listOfType( ConfigType.system );
  }

  @Override
  public ConfigType getType()
  {
    return sType;
  }

  public AbsolutePath getLocalStoreCachePath(Server server)
  {
    return new AbsolutePath( mAttributeList.localStoreCachePath.getDefault() );
  }

  public long getLocalStoreCacheSize(Server server)
  {
    return mAttributeList.localStoreCacheSize.getDefault().longValue();
  }

  public Collection< StoreDescriptor > getStores()
  {
    // Returns the accessor's own list, which is empty until its start has run.
    return mSystemConfigAccessor.getStores();
  }

  public void setZimbraStores(
      Server server, Collection< StoreDescriptor > zimbraStores
  ) throws InvalidValueForAttributeError
  {
    throw new UnsupportedOperationException();
  }

  public String getIncomingPath(Server server)
  {
    return mAttributeList.incomingPath.getDefault();
  }

  public String getDrivePrimaryStore(Server server)
  {
    return mAttributeList.driveStore.getDefault();
  }

  @Deprecated
  public String getDriveSecondaryStore(Server server)
  {
    return mAttributeList.driveSecondaryStore.getDefault();
  }
}
