/*
 * Value object that combines a bucket configuration with the per-store settings that shape an S3
 * client: infrequent-access use and threshold, intelligent tiering, path prefix, centralization
 * and store type. S3FSFactory and S3StoreAccessorFactory use it as a HashMap key. equals and
 * hashCode therefore cover the same seven fields, so two equal option sets map to one cached file
 * system.
 */
package com.jalretia.lib.s3;

import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.Objects;

public class StoreOptions
{
  private final S3BucketConfiguration mS3BucketConfiguration;
  private final boolean               mUseInfrequentAccess;
  private final long                  mInfrequentAccessThreshold;
  private final boolean               mUseIntelligentTiering;
  /**
   * Holds the descriptor's volume prefix; S3FSFactory puts it before the server id in the
   * destination path, or uses it alone for centralized stores.
   */
  private final String                mServerPrefix;
  private final boolean               mIsCentralized;

  private final StoreType mStoreType;

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final StoreOptions that = (StoreOptions) o;
    // The bucket configuration and prefix are compared by calling equals on this instance's
    // values, so both must be non-null here; store types are compared by identity.
    return mUseInfrequentAccess == that.mUseInfrequentAccess
      && mInfrequentAccessThreshold == that.mInfrequentAccessThreshold
      && mUseIntelligentTiering == that.mUseIntelligentTiering
      && mIsCentralized == that.mIsCentralized
      && mS3BucketConfiguration.equals(that.mS3BucketConfiguration)
      && mServerPrefix.equals(that.mServerPrefix)
      && mStoreType == that.mStoreType;
  }

  @Override public int hashCode() {
    return Objects.hash( mS3BucketConfiguration, mUseInfrequentAccess, mInfrequentAccessThreshold,
      mUseIntelligentTiering, mServerPrefix, mIsCentralized, mStoreType );
  }

  public S3BucketConfiguration getS3BucketConfiguration() {
    return mS3BucketConfiguration;
  }

  public boolean useInfrequentAccess() {
    return mUseInfrequentAccess;
  }

  public long getInfrequentAccessThreshold() {
    return mInfrequentAccessThreshold;
  }

  public boolean useIntelligentTiering() {
    return mUseIntelligentTiering;
  }

  public String getServerPrefix() {
    return mServerPrefix;
  }

  public boolean isCentralized() {
    return mIsCentralized;
  }

  public StoreType getStoreType() {
    return mStoreType;
  }

  /**
   * Package-private, so only classes in this package can build options.
   */
  StoreOptions(
    S3BucketConfiguration s3BucketConfiguration,
    boolean useInfrequentAccess,
    long infrequentAccessThreshold,
    boolean useIntelligentTiering,
    String serverPrefix,
    boolean isCentralized,
    StoreType storeType )
  {
    this.mS3BucketConfiguration = s3BucketConfiguration;
    this.mUseInfrequentAccess = useInfrequentAccess;
    this.mInfrequentAccessThreshold = infrequentAccessThreshold;
    this.mUseIntelligentTiering = useIntelligentTiering;
    this.mServerPrefix = serverPrefix;
    this.mIsCentralized = isCentralized;
    mStoreType = storeType;
  }
}
