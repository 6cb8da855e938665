/*
 * Resolves store accessors for volumes. A store found by id or name is used as is when it already
 * wraps a StoreAccessor and the POWERSTORE module is licensed. Otherwise the factory builds a
 * VFS-backed direct file accessor from it. Primary and secondary lookups take the volume manager's
 * current message volumes and reuse the id lookup.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.license.LicenseManager;

import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Store;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class StoreAccessorProviderImpl implements StoreAccessorProvider
{
  private final StoreManager mStoreManager;
  private final VfsDirectFileStoreAccessorFactory mVfsDirectFileStoreAccessorFactory;
  private final LicenseManager mLicenseManager;
  private VolumeManager mVolumeManager;

  @Inject
  public StoreAccessorProviderImpl(
    StoreManager storeManager,
    VfsDirectFileStoreAccessorFactory vfsDirectFileStoreAccessorFactory,
    LicenseManager licenseManager,
    VolumeManager volumeManager
  )
  {
    mStoreManager = storeManager;
    mVfsDirectFileStoreAccessorFactory = vfsDirectFileStoreAccessorFactory;
    mLicenseManager = licenseManager;
    mVolumeManager = volumeManager;
  }

  @Override
  public StoreAccessor get(String volumeId)
  {
    return getStore(mStoreManager.getStore(volumeId));
  }

  @Override
  public StoreAccessor getByName(String name)
  {
    return getStore(mStoreManager.getStoreByName(name));
  }

  @Override
  public StoreAccessor getPrimaryStore()
  {
    return get(mVolumeManager.getCurrentMessageVolume().getId());
  }

  @Override
  public Optional<StoreAccessor> getSecondaryStore()
  {
    StoreVolume secondaryVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
    // When there is no current secondary message volume, the result is an empty Optional rather
    // than null.
    if(secondaryVolume == null)
      return Optional.empty();
    return Optional.of(get(secondaryVolume.getId()));
  }

  private StoreAccessor getStore(Store store)
  {
    // Both conditions are required: without the license, even a wrapper store falls through to the
    // direct file accessor.
    if (store instanceof StoreAccessorWrapper && mLicenseManager.getLicense().isModuleLicensed(ModuleName.POWERSTORE.toString()))
    {
      return ((StoreAccessorWrapper) store).toStoreAccessor();
    }

    return mVfsDirectFileStoreAccessorFactory.create(store);
  }
}
