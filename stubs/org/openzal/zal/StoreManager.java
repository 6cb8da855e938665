/*
 * Stand-in for the host mail server's ZAL layer: StoreManager, the stores of the message volumes,
 * kept for the whole process. A volume with a registered builder gets the store the builder makes
 * (made once); any other message volume is a local store.
 */
package org.openzal.zal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreManager
{
  private static final Map<String, CacheableStoreBuilder> sBuilders = new HashMap<String, CacheableStoreBuilder>();
  private static final Map<String, Store>                 sStores   = new HashMap<String, Store>();

  public StoreManager()
  {
  }

  public void register(CacheableStoreBuilder builder, String volumeId)
  {
    synchronized (sBuilders)
    {
      sBuilders.put(volumeId, builder);
      sStores.remove(volumeId);
    }
  }

  public void unregister(String volumeId)
  {
    synchronized (sBuilders)
    {
      sBuilders.remove(volumeId);
      sStores.remove(volumeId);
    }
  }

  public Store getStore(String volumeId)
  {
    StoreVolume volume = new VolumeManager().getById(volumeId);
    synchronized (sBuilders)
    {
      Store store = sStores.get(volume.getId());
      if (store == null)
      {
        CacheableStoreBuilder builder = sBuilders.get(volume.getId());
        store = builder == null ? new Store(volume.getId()) : builder.make(volume.getId());
        sStores.put(volume.getId(), store);
      }
      return store;
    }
  }

  public Store getStoreByName(String name)
  {
    StoreVolume volume = new VolumeManager().getVolumeByName(name);
    if (volume == null)
    {
      throw new org.openzal.zal.exceptions.VolumeServiceException("no volume named " + name);
    }
    return getStore(volume.getId());
  }

  public PrimaryStore getPrimaryStore()
  {
    return new PrimaryStore(new VolumeManager().getCurrentMessageVolume().getId());
  }

  /**
   * The stores of every primary and secondary message volume.
   */
  public Collection<Store> getAllStores()
  {
    List<Store> stores = new ArrayList<Store>();
    for (StoreVolume volume : new VolumeManager().getAll())
    {
      if (volume.getType() == StoreVolume.TYPE_MESSAGE || volume.getType() == StoreVolume.TYPE_MESSAGE_SECONDARY)
      {
        stores.add(getStore(volume.getId()));
      }
    }
    return stores;
  }
}
