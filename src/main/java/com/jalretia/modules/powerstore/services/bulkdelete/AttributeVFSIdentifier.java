/*
 * Names a file system by one configuration attribute of one configured object, and rebuilds it on
 * demand from that attribute's current value through the FSFactory. The identity string is built
 * once in the constructor and handed to VFSIdentifier.
 */
package com.jalretia.modules.powerstore.services.bulkdelete;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

/**
 * The file system a configuration attribute describes, such as the backup archiving store of a
 * server: the attribute's value is the store descriptor.
 */
public class AttributeVFSIdentifier extends VFSIdentifier
{
  private final AttributeInstanceId mAttributeInstanceId;

  public AttributeVFSIdentifier(AttributeInstanceId attributeInstanceId)
  {
    // Joins config type, object id and attribute name with colons: type T, id 7 and attribute A
    // give attribute:T:7:A.
    super("attribute:" + attributeInstanceId.getObjectId().getConfigType() + ":"
      + attributeInstanceId.getObjectId().getId() + ":" + attributeInstanceId.getAttribute().name());
    mAttributeInstanceId = attributeInstanceId;
  }

  @Override
  public ZxVFS buildVfs(StoreAccessorProvider storeAccessorProvider, ConfigProvider configProvider, FSFactory fsFactory) throws ZxError
  {
    ObjectId objectId = mAttributeInstanceId.getObjectId();
    // The value is read again at each call, so a changed attribute yields a file system for the
    // new descriptor.
    Container storeDescriptor = configProvider
      .getConfig(objectId.getConfigType())
      .getValue(objectId, mAttributeInstanceId.getAttribute());
    return fsFactory.build(storeDescriptor);
  }
}
