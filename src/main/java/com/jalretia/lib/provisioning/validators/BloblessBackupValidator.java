/*
 * Validates the blobless-backup flag: a null value is rejected, false is accepted as is, and true
 * is accepted only when no volume is a non-local, non-centralized store. Each volume from the
 * VolumeManager is resolved to a StoreAccessor through the provider to read its type and
 * centralization.
 */
package com.jalretia.lib.provisioning.validators;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;

import javax.annotation.Nullable;

import org.openzal.zal.VolumeManager;

//  Confirm if the configuration is consistent,
//  that is: blobless can be enabled only if none of
//  the non-local volumes is a non-centralized volume.
public class BloblessBackupValidator implements Attribute.Validator<Boolean> {
  private final VolumeManager         mVolumeManager;
  private final AttributeList         mAttributeList;
  private       StoreAccessorProvider mStoreAccessorProvider;

  @Inject
  public BloblessBackupValidator(
      VolumeManager volumeManager,
      AttributeList attributeList,
      StoreAccessorProvider storeAccessorProvider
  ) {
    mVolumeManager = volumeManager;
    mAttributeList = attributeList;
    mStoreAccessorProvider = storeAccessorProvider;
  }

  /**
   * Returns the value unchanged when it passes, so the caller stores exactly what was validated;
   * every failure is reported as InvalidValueForAttributeError.
   */
  @Override
  public Boolean validate(
      String attributeName, ObjectId objectId, @Nullable Boolean value
  ) throws InvalidValueForAttributeError {
    // A missing value is never treated as false; it is always an error.
    if (value == null) {
      throw new InvalidValueForAttributeError(
          attributeName, "", "Property value is Mandatory");
    }
    // Disabling blobless needs no volume check, so false returns directly.
    if (value) {
      //  Check that there are some non-centralized volume,
      //  and if yes throw an error
      boolean volumeUncentralized = mVolumeManager.getAll()
                                                  .stream()
                                                  .anyMatch((storeVolume) -> {
                                                    // Each volume id is looked up through the provider,
                                                    // so every configured volume is inspected until one
                                                    // fails the test.
                                                    final StoreAccessor storeAccessor =
                                                        mStoreAccessorProvider
                                                            .get(storeVolume.getId());
                                                    // Local volumes are exempt; for example, one remote
                                                    // volume that is not centralized makes anyMatch true
                                                    // and rejects the value.
                                                    return storeAccessor.getType() != StoreType.LOCAL
                                                           && !storeAccessor.isCentralizedStore();
                                                  });
      if (volumeUncentralized) {
        throw new InvalidValueForAttributeError(
            attributeName,
            "",
            "Blobless can be enabled if, and only if, non-local volumes were centralized"
        );
      }
    }
    return value;  //  no error occurred and all checks passed.
  }
}
