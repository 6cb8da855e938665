/*
 * Translates a volume id from another server into the id of the matching volume on the local
 * server, and checks whether two volumes on different servers describe the same centralized
 * storage. The source server's store containers come from the server config. Each container
 * flagged "centralized" is cloned, stripped of its per-server keys and compared with the local
 * stores' stripped containers. This builds a map from source volume id to local volume id. Any id
 * without a centralized match falls back to the local current message volume. The by-name overload
 * first resolves the server through provisioning.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.utils.DeepCopy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;

public class HAVolumesMapper
{
  private final Provisioning      provisioning;
  private final ServerConfig      serverConfig;
  private final VolumeManager     volumeManager;

  @Inject
  public HAVolumesMapper(
    Provisioning provisioning,
    ConfigProvider configProvider,
    VolumeManager volumeManager
  )
  {
    this.provisioning = provisioning;
    this.serverConfig = configProvider.getServerConfig();
    this.volumeManager = volumeManager;
  }

  /**
   * Builds the map for every centralized source volume and then looks up the requested id. Any id
   * not in the map yields the local current message volume id. That covers non-centralized
   * volumes, centralized ones with no local twin, and volumes lost to a JSON error. Example:
   * source "3" is centralized and matches local "7", so the result is "7"; source "4" is not
   * centralized, so the result is the current volume's id.
   */
  public String map(
    Server server,
    String sourceServerVolumeId
  )
  {
    // Fails with a NullPointerException before any config lookup when no server is given.
    Objects.requireNonNull( server );
    var stores = this.serverConfig.getStores( server );
    var storeContainers = stores.stream()
                                .map( StoreDescriptor::getContainer )
                                .collect( Collectors.toList() );
    return matchCentralizedVolume( storeContainers.iterator() ).getOrDefault(
      sourceServerVolumeId, volumeManager.getCurrentMessageVolume().getId() );
  }

  public String map(
    String serverName,
    String sourceServerVolumeId
  )
  {
    // An unknown name or id ends in the supplier, which throws IllegalArgumentException instead of
    // returning a value.
    return Optional.ofNullable( ZEUtils.getServerByNameOrId( this.provisioning,
                                                             serverName ) )
                   .map( server -> map( server, sourceServerVolumeId ) )
                   .orElseGet( () -> {
                     throw new IllegalArgumentException( String.format(
                       "Server %s does not exists",
                       serverName
                     ) );
                   } );
  }

  /**
   * Scans the source containers in order. For each centralized one, the first local store whose
   * stripped container is equal wins, and the break stops further matching. A JSONException is
   * logged and ends the scan, but the pairs already collected are still returned, so the map can
   * be partial.
   */
  private Map<String, String> matchCentralizedVolume(
    Iterator<Container> sourceVolumes
  )
  {
    var idsMap = new HashMap<String, String>();
    try {
      var currentVolumes = this.serverConfig.getStores(
        this.provisioning.getLocalServer() );
      while( sourceVolumes.hasNext() ) {
        var sourceVolume = sourceVolumes.next();
        if( sourceVolume.optBoolean( "centralized", false ) ) {
          // compare volumes without their server-specific fields
          var strippedConfigVolume = DeepCopy.cloneContainer( sourceVolume );
          strippedConfigVolume.remove( "volumeId" );
          strippedConfigVolume.remove( "volumeType" );
          strippedConfigVolume.remove( "s3Configuration" );
          strippedConfigVolume.remove( "isCurrent" );
          for( var storeDescriptor : currentVolumes ) {
            if( storeDescriptor.getContainerStripped()
                               .equals( strippedConfigVolume ) ) {
              // The key is read from the unstripped source container, because "volumeId" was
              // removed from the stripped one.
              idsMap.put(
                sourceVolume.getString( "volumeId" ),
                storeDescriptor.getVolumeId()
              );
              break;
            }
          }
        }
      }
    } catch( JSONException e ) {
      ZELog.backup.warn( Utils.exceptionToString( e ) );
    }
    return idsMap;
  }

  /**
   * Finds the first store with the given volume id on each side and compares their stripped
   * containers. The result is false when either id is absent or when stripping throws a
   * JSONException.
   */
  public boolean isSameCentralized(
    String localVolumeId,
    Server remoteServer,
    String remoteVolumeId
  )
  {
    var leftStore = serverConfig.getStores( this.provisioning.getLocalServer() )
                                .stream()
                                .filter( store -> store.getVolumeId()
                                                       .equals( localVolumeId ) )
                                .findFirst();
    var rightStore = serverConfig.getStores( remoteServer ).stream().filter(
      store -> store.getVolumeId().equals( remoteVolumeId ) ).findFirst();
    if( leftStore.isPresent() && rightStore.isPresent() ) {
      try {
        return leftStore.get()
                        .getContainerStripped()
                        .equals( rightStore.get().getContainerStripped() );
      } catch( JSONException e ) {
        return false;
      }
    } else {
      return false;
    }
  }
}
