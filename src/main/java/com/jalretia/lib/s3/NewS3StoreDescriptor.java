/*
 * Reads the settings of an S3 store from its backing Container, with a fixed S3 store type. The
 * bucket configuration id is required, while the other getters fall back to defaults when their
 * key is missing.
 */
package com.jalretia.lib.s3;

import com.jalretia.lib.Container;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class NewS3StoreDescriptor extends StoreDescriptor<NewS3StoreDescriptor> {

  /**
   * Mutable static that takes its value from S3StoreDescriptor when the class is initialized.
   */
  public static long DEFAULT_INFREQUENT_ACCESS_THRESHOLD = S3StoreDescriptor.DEFAULT_INFREQUENT_ACCESS_THRESHOLD;

  public NewS3StoreDescriptor( Container container ) {
    super( container, StoreType.S3 );
  }

  public String getBucketConfigurationId() {
    // getString is used here, unlike the opt getters below, so this key is required.
    return mContainer.getString( "bucketConfigurationId" );
  }

  public boolean getUseInfrequentAccess() {
    return mContainer.optBoolean( "useInfrequentAccess", false );
  }

  public boolean useIntelligentTiering() {
    return mContainer.optBoolean( "useIntelligentTiering", false );
  }

  public long getInfrequentAccessThreshold() {
    // When the key is absent this yields 0, not DEFAULT_INFREQUENT_ACCESS_THRESHOLD.
    return mContainer.optLong( "infrequentAccessThreshold", 0L );
  }

  public String getVolumePrefix() {
    return mContainer.optString( "volumePrefix", "" );
  }

  public static NewS3StoreDescriptor fromContainer( Container container ) {
    return new NewS3StoreDescriptor( container );
  }
}
