/*
 * Builds the Container configurations that describe Sproxyd-backed volumes from the credentials
 * held by ConfigCredentialsAccessor. Every public method goes through getConfiguration.
 * getConfiguration accepts only StoreType.SPROXYD and throws CredentialsDoesNotExist when no
 * credentials are stored. The backup and generic volume builders copy the configuration's label
 * and id into a new ContainerImpl under the descriptor keys. The plain volume method instead
 * returns the fetched configuration itself.
 */
package com.jalretia.modules.sproxyd.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.CredentialsDoesNotExist;
import com.jalretia.lib.Try;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.papi.StoreConfiguration;
import com.jalretia.modules.sproxyd.ConfigCredentialsAccessor;
import com.jalretia.modules.sproxyd.SproxydStoreConfiguration;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Server;

public class StoreConfigurationContainerProvider
{
  private final ConfigCredentialsAccessor configCredentialsAccessor;

  @Inject
  public StoreConfigurationContainerProvider(
      ConfigCredentialsAccessor configCredentialsAccessor )
  {
    this.configCredentialsAccessor = configCredentialsAccessor;
  }

  /**
   * Label "main" and server id "s1" give volume name "volume-main" and volumePrefix "backup_s1".
   * Centralized is always true here, unlike createVolumeConfiguration, where the caller chooses.
   */
  public Container createSproxydConfigurationContainerForBackup( Server server )
      throws CredentialsDoesNotExist
  {
    final StoreConfiguration storeConfiguration = getConfiguration( StoreType.SPROXYD );
    Container         returnedContainer = new ContainerImpl();

    returnedContainer.putString( GenericStoreDescriptor.VOLUME_NAME, "volume-" + storeConfiguration.getLabel() );
    returnedContainer.putString( GenericStoreDescriptor.STORE_CONFIGURATION_ID, storeConfiguration.getId() );
    returnedContainer.putBoolean( "centralized", true );
    returnedContainer.putString( "volumePrefix", "backup_" + server.getId() );
    returnedContainer.putString( GenericStoreDescriptor.STORE_TYPE, StoreType.SPROXYD.name() );
    return returnedContainer;
  }

  /**
   * Returns the StoreConfiguration from getConfiguration directly as the Container, so it carries
   * whatever keys that configuration holds, not the descriptor keys the other builders set.
   */
  public Container createSproxydConfigurationContainerForVolume()
      throws CredentialsDoesNotExist
  {
    return getConfiguration( StoreType.SPROXYD );
  }

  public Container createVolumeConfiguration( StoreType storeType, boolean isCentralized )
      throws CredentialsDoesNotExist
  {
    return createVolumeConfiguration( storeType, isCentralized, Optional.empty() );
  }

  /**
   * prefix must be non-null, because Optional.of throws NullPointerException on null. The
   * two-argument overload leaves volumePrefix out entirely.
   */
  public Container createVolumeConfiguration( StoreType storeType, boolean isCentralized, String prefix )
      throws CredentialsDoesNotExist
  {
    return createVolumeConfiguration( storeType, isCentralized, Optional.of( prefix ) );
  }

  private Container createVolumeConfiguration( StoreType storeType, boolean isCentralized, Optional<String> prefix )
      throws CredentialsDoesNotExist
  {
    final StoreConfiguration storeConfiguration = getConfiguration( storeType );
    Container         returnedContainer = new ContainerImpl();

    returnedContainer.putString( GenericStoreDescriptor.VOLUME_NAME, "volume-" + storeConfiguration.getLabel() );
    returnedContainer.putString( GenericStoreDescriptor.STORE_CONFIGURATION_ID, storeConfiguration.getId() );
    returnedContainer.putBoolean( "centralized", isCentralized );
    returnedContainer.putString( GenericStoreDescriptor.STORE_TYPE, storeType.name() );
    // volumePrefix is written only when a prefix was given; otherwise the key is absent from the
    // container.
    prefix.ifPresent( p -> returnedContainer.putString( "volumePrefix", p ) );
    return returnedContainer;
  }

  private StoreConfiguration getConfiguration( StoreType storeType )
      throws CredentialsDoesNotExist
  {
    // Any store type other than SPROXYD fails with UnsupportedOperationException before
    // credentials are read, so the public builders reject other types even when credentials exist.
    if ( !storeType.equals( StoreType.SPROXYD ) )
    {
      throw new UnsupportedOperationException();
    }

    final Try<SproxydStoreConfiguration> sproxydStoreConfigurationTry;
    sproxydStoreConfigurationTry = configCredentialsAccessor.get();
    // getOrThrow propagates a failed lookup. A successful lookup with no stored credentials yields
    // null, which is handled below.
    final SproxydStoreConfiguration storeConfiguration = sproxydStoreConfigurationTry.getOrThrow();

    if ( Objects.nonNull( storeConfiguration ) )
    {
      return storeConfiguration.cloneConfiguration();
    }
    else
    {
      throw new CredentialsDoesNotExist();
    }
  }
}
