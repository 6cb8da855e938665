/*
 * Pairs an account id with a volume id that may be the placeholder "current_primary" or
 * "current_secondary". getVolumeId resolves these through the VolumeManager on every call, so it
 * follows changes of the current volume. toContainer, equals and hashCode use the raw stored
 * value, so a placeholder stays symbolic when serialized and compares unequal to the id it
 * resolves to.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

import org.openzal.zal.VolumeManager;

public class ReplicaAccountInfo
{
  private final String        mAccountId;
  private final String        mVolumeId;
  private final VolumeManager mVolumeManager;

  public ReplicaAccountInfo(
    String accountId,
    String volumeId,
    VolumeManager volumeManager
  )
  {
    this.mVolumeId = volumeId;
    this.mAccountId = accountId;
    this.mVolumeManager = volumeManager;
  }

  public String getAccountId()
  {
    return this.mAccountId;
  }

  /**
   * A null volume id throws a NullPointerException at the switch.
   */
  public String getVolumeId()
  {
    switch( this.mVolumeId ) {
      case "current_primary":
        return this.mVolumeManager.getCurrentMessageVolume().getId();
      case "current_secondary":
        return this.mVolumeManager.getCurrentSecondaryMessageVolume().getId();
      default:
        return this.mVolumeId;
    }
  }

  public Container toContainer()
  {
    var container = new ContainerImpl();
    container.putString( "accountId", this.mAccountId );
    container.putString( "volumeId", this.mVolumeId );
    return container;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o ) {
      return true;
    }
    if( o == null || getClass() != o.getClass() ) {
      return false;
    }
    var that = (ReplicaAccountInfo) o;
    return this.mAccountId.equals( that.mAccountId ) && this.mVolumeId.equals(
      that.mVolumeId );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( this.mAccountId, this.mVolumeId );
  }
}
