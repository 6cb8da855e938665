/*
 * Holds the settings of one legacy S3 store: its name, the volume it is tied to, the bucket
 * configuration id, whether it is the current store, and its infrequent-access and volume-prefix
 * options. toContainer and fromContainer convert to and from a key-value Container using matching
 * keys. toString prints that container as JSON. The volume id and the current flag can change
 * after construction; all other fields are final.
 */
package com.jalretia.lib.s3;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.io.Serializable;

@Deprecated
public class S3StoreDescriptor implements Serializable {

  /**
   * Used by fromContainer when the container has no threshold entry.
   */
  public static long DEFAULT_INFREQUENT_ACCESS_THRESHOLD = 65536; // 64kb

  private final String  mName;
  private       boolean mIsCurrent;
  private final boolean mUseInfrequentAccess;
  private final long    mInfrequentAccessThreshold;
  private final String  mVolumePrefix;
  /**
   * The constructor maps a null id to an empty string, but setVolumeId stores whatever it is
   * given, null included.
   */
  private String        mVolumeId;
  private final String  mBucketConfigurationId;

  public S3StoreDescriptor(
    String name,
    String volumeId,
    String bucketConfigurationId,
    boolean isCurrent,
    boolean useInfrequentAccess,
    long infrequentAccessThreshold,
    String volumePrefix )
  {
    mName = name;
    mIsCurrent = isCurrent;
    mUseInfrequentAccess = useInfrequentAccess;
    mInfrequentAccessThreshold = infrequentAccessThreshold;
    mVolumePrefix = volumePrefix;
    if (volumeId == null)
      volumeId = "";
    mVolumeId = volumeId;
    mBucketConfigurationId = bucketConfigurationId;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * True only for a non-empty id; both null and the empty string count as having no volume id.
   */
  public boolean hasVolumeId()
  {
    return mVolumeId != null && !mVolumeId.isEmpty();
  }

  public String getVolumeId()
  {
    return mVolumeId;
  }

  public String getBucketConfigurationId() {
    return mBucketConfigurationId;
  }

  public boolean getUseInfrequentAccess() {
    return mUseInfrequentAccess;
  }

  public long getInfrequentAccessThreshold() {
    return mInfrequentAccessThreshold;
  }

  public String getVolumePrefix() {
    return mVolumePrefix;
  }
  public Container toContainer() {
    Container result = new ContainerImpl();
    result.putString( "name", mName );
    result.putString( "volumeId", mVolumeId );
    result.putString( "bucketConfigurationId", mBucketConfigurationId);
    result.putBoolean("isCurrent", mIsCurrent);
    result.putBoolean("useInfrequentAccess", mUseInfrequentAccess);
    result.putLong("infrequentAccessThreshold", mInfrequentAccessThreshold);
    result.putString("volumePrefix", mVolumePrefix);

    return result;
  }

  /**
   * Missing optional keys fall back to an empty volume id, not current, infrequent access on, the
   * default threshold and an empty volume prefix. name and bucketConfigurationId are read with
   * getString and have no default.
   */
  public static S3StoreDescriptor fromContainer( Container container ) {
    return new S3StoreDescriptor(container.getString( "name" ),
      container.optString( "volumeId", "" ),
      container.getString( "bucketConfigurationId" ),
      container.optBoolean( "isCurrent", false ),
      container.optBoolean( "useInfrequentAccess", true ),
      container.optLong( "infrequentAccessThreshold", DEFAULT_INFREQUENT_ACCESS_THRESHOLD ),
      container.optString( "volumePrefix", "" )
    );
  }

  public void setVolumeId( String mVolumeId )
  {
    this.mVolumeId = mVolumeId;
  }

  @Override
  public String toString()
  {
    return toContainer().toJsonString();
  }

  public boolean isCurrent() {
    return mIsCurrent;
  }

  @Override
  public boolean equals( Object o )
  {
    if ( this == o ) {
      return true;
    }

    // Comparing getClass means an instance of a subclass never equals an instance of this class.
    if ( o == null || getClass() != o.getClass() ) {
      return false;
    }

    S3StoreDescriptor that = (S3StoreDescriptor) o;

    if ( mIsCurrent != that.mIsCurrent ) {
      return false;
    }

    if ( mUseInfrequentAccess != that.mUseInfrequentAccess ) {
      return false;
    }

    if ( mInfrequentAccessThreshold != that.mInfrequentAccessThreshold ) {
      return false;
    }

    if ( mName != null ? !mName.equals( that.mName ) : that.mName != null ) {
      return false;
    }

    if ( mVolumePrefix != null ? !mVolumePrefix.equals( that.mVolumePrefix ) : that.mVolumePrefix != null ) {
      return false;
    }

    if ( mVolumeId != null ? !mVolumeId.equals( that.mVolumeId ) : that.mVolumeId != null ) {
      return false;
    }

    return mBucketConfigurationId != null ? mBucketConfigurationId.equals( that.mBucketConfigurationId ) : that.mBucketConfigurationId == null;

  }

  @Override
  public int hashCode()
  {
    // Hashes only the name, the infrequent-access flag, the threshold, the prefix and the bucket
    // id. equals compares those plus the current flag and the volume id, so equal descriptors
    // still hash alike. A threshold of 65536 folds to (int)(65536 ^ 0) = 65536.
    int result = mName != null ? mName.hashCode() : 0;
    result = 31 * result + ( mUseInfrequentAccess ? 1 : 0 );
    result = 31 * result + (int) ( mInfrequentAccessThreshold ^ ( mInfrequentAccessThreshold >>> 32 ) );
    result = 31 * result + ( mVolumePrefix != null ? mVolumePrefix.hashCode() : 0 );
    result = 31 * result + ( mBucketConfigurationId != null ? mBucketConfigurationId.hashCode() : 0 );
    return result;
  }

  /**
   * Changes this instance in place and returns it for chaining; the hash code stays the same
   * because it ignores the current flag.
   */
  public S3StoreDescriptor removeIsCurrent() {
    mIsCurrent = false;
    return this;
  }

}
