/*
 * Keeps per-account replica settings in the cluster store "replica_account_servers_store", keyed
 * by account id. The payload, read under "value", holds a "status" flag and a "replica-servers"
 * container mapping each server id to its priority. Every write runs through withLock: it takes a
 * per-account cluster lock, reads the entry, alters a DeepCopy clone of the payload and stores it
 * back with set. Concurrent writers for one account therefore take turns. Reads use getContainer
 * or getFilteredMapIterator, which skip entries flagged "deleted". A missing status reads as
 * enabled.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.ThrowingSupplier;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.IteratorWrapper;
import com.jalretia.utils.DeepCopy;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;

@Singleton
public class HsqlDbReplicaDataAccessor implements ReplicaDataAccessor
{
  /**
   * Key names inside each account's payload; the priority is stored as a long.
   */
  public static final String              STATUS = "status";
  public static final String REPLICA_SERVERS     = "replica-servers";
  public static final String PRIORITY            = "priority";
  private final ClusterServiceAccessor clusterServiceAccessor;

  @Inject
  public HsqlDbReplicaDataAccessor(
    ClusterServiceAccessor clusterServiceAccessor
  )
  {
    this.clusterServiceAccessor = clusterServiceAccessor;
  }

  /**
   * The lock is taken inside Try.of, so a failure to lock becomes a failed Try and no unlock is
   * attempted. The finally block releases the lock even when fun throws a ClusterError, which then
   * also surfaces as a failed Try.
   */
  private <T> Try<T> withLock(
    String accountId,
    ThrowingSupplier<T, ClusterError> fun
  )
  {
    return Try.of( () -> {
      var lockKey = getLockKey( accountId );
      this.clusterServiceAccessor.lock( lockKey );
      try {
        return fun.get();
      } finally {
        this.clusterServiceAccessor.unlock( lockKey );
      }
    } );
  }

  private void set(
    String accountId,
    Container replicaInfo
  ) throws ClusterError
  {
    this.clusterServiceAccessor.set( "replica_account_servers_store",
                                     accountId,
                                     replicaInfo );
  }

  /**
   * A missing or deleted entry starts from a payload with an empty server map. An existing server
   * entry is replaced whole. Example: {a:1} plus upsert(b, 2) gives {a:1, b:2}, and a later
   * upsert(a, 5) gives {a:5, b:2}.
   */
  @Override
  public Try<Void> upsertReplicaServer(
    String accountId,
    String serverId,
    int priority
  )
  {
    return withLock( accountId, () -> {
      var replicaInfo = Optional.ofNullable( getContainer( accountId ) )
                                .map( container -> DeepCopy.cloneContainer(
                                  container.getContainer( "value" ) ) )
                                .orElseGet( () -> {
                                  var value = new ContainerImpl();
                                  value.putContainer( REPLICA_SERVERS,
                                                      new ContainerImpl() );
                                  return value;
                                } );
      var serverInfo = new ContainerImpl();
      serverInfo.putLong( PRIORITY, priority );
      // The default covers payloads that carry only a status, such as one first created by
      // setAccountReplicaStatus. The re-put on the following lines attaches that default to the
      // payload.
      var servers = replicaInfo.optContainer( REPLICA_SERVERS,
                                              new ContainerImpl() );
      servers.putContainer( serverId, serverInfo );
      replicaInfo.putContainer( REPLICA_SERVERS, servers );
      set( accountId, replicaInfo );
      return null;
    } );
  }

  /**
   * Moves the source server's settings, including its priority, under the destination id. Any
   * entry already held by the destination is overwritten.
   */
  @Override
  public Try<Void> switchReplicaServer(
    String accountId,
    String serverIdSource,
    String serverIdDestination
  )
  {
    return withLock( accountId, () -> {
      var replicaInfo = Optional.ofNullable( getContainer( accountId ) )
                                .map( container -> DeepCopy.cloneContainer(
                                  container.getContainer( "value" ) ) )
                                .orElseGet( () -> {
                                  var value = new ContainerImpl();
                                  value.putContainer( REPLICA_SERVERS,
                                                      new ContainerImpl() );
                                  return value;
                                } );
      var servers = replicaInfo.optContainer( REPLICA_SERVERS,
                                              new ContainerImpl() );
      var serverInfo = servers.getContainer( serverIdSource );
      // Removing before putting keeps the entry when source and destination are the same id.
      servers.remove( serverIdSource );
      servers.putContainer( serverIdDestination, serverInfo );
      replicaInfo.putContainer( REPLICA_SERVERS, servers );
      set( accountId, replicaInfo );
      return null;
    } );
  }

  /**
   * Store name and account id are joined with no separator, giving one lock per account.
   */
  private String getLockKey( String accountId )
  {
    return "replica_account_servers_store" + accountId;
  }

  /**
   * Reads the raw entry without the "deleted" filter. When the last server is removed, the whole
   * entry is deleted, status flag included, so getAccountStatus afterwards returns empty rather
   * than false. Example: {a} minus a deletes the entry.
   */
  @Override
  public Try<Void> removeReplicaServer(
    String accountId,
    String serverId
  )
  {
    return withLock( accountId, () -> {
      Container replicaInfo = this.clusterServiceAccessor
        .getNullableValue( "replica_account_servers_store", accountId )
        .map( container -> DeepCopy.cloneContainer(
          container.getContainer( "value" ) ) )
        .orElseGet( ContainerImpl::new );
      Container servers = replicaInfo.optContainer( REPLICA_SERVERS,
                                                    new ContainerImpl() );
      servers.remove( serverId );
      if( servers.isEmpty() ) {
        this.clusterServiceAccessor.delete(
          "replica_account_servers_store",
          accountId
        );
      } else {
        replicaInfo.putContainer( REPLICA_SERVERS, servers );
        set( accountId, replicaInfo );
      }
      return null;
    } );
  }

  /**
   * Creates an entry holding only the status when none exists; an existing server map is kept as
   * it is.
   */
  private Try<Void> setAccountReplicaStatus(
    String accountId,
    boolean status
  )
  {
    return withLock( accountId, () -> {
      Container replicaInfo = this.clusterServiceAccessor.
        getNullableValue( "replica_account_servers_store", accountId )
        .map( container -> DeepCopy.cloneContainer(
          container.getContainer( "value" ) ) )
        .orElseGet( ContainerImpl::new );
      replicaInfo.putBoolean( STATUS, status );
      set( accountId, replicaInfo );
      return null;
    } );
  }

  @Override
  public Try<Void> setAccountReplicaEnabled( String accountId )
  {
    return setAccountReplicaStatus( accountId, true );
  }

  @Override
  public Try<Void> setAccountReplicaDisabled( String accountId )
  {
    return setAccountReplicaStatus( accountId, false );
  }

  @Override
  public Optional<Container> get( String accountId )
  {
    return Optional.ofNullable( getContainer( accountId ) )
                   .map( container -> DeepCopy.cloneContainer(
                     container.getContainer( "value" ) ) );
  }

  /**
   * A disabled account yields an empty list even when servers are configured. Otherwise the
   * servers are sorted by ascending priority, with stored longs narrowed to int. Example: {x:2,
   * y:1} gives [y, x].
   */
  @Override
  public List<ReplicaServer> listServersByPriority( String accountId )
  {
    return Optional.ofNullable( getContainer( accountId ) )
                   .map( replicaInfo -> {
                     if( !(replicaInfo.getContainer(
                       "value" ).optBoolean( STATUS, true ) ) ) {
                       return Collections.<ReplicaServer>emptyList();
                     }
                     Container replicaServerInfo = DeepCopy.cloneContainer(
                       replicaInfo.getContainer( "value" )
                     ).optContainer( REPLICA_SERVERS, new ContainerImpl() );
                     return ZEUtils.toStream( replicaServerInfo.iterator() ).map(
                       entry -> new ReplicaServer(
                         entry.getKey(),
                         (int) ((Container) entry.getValue())
                                    .getLong( PRIORITY ) ) )
                                                                    .sorted(
                                                                      ReplicaServer::compareTo )
                                                                    .collect(
                                                                      Collectors.toList() );
                   } )
                   .orElseGet( Collections::emptyList );
  }

  /**
   * Empty when the account is missing, deleted, or does not list the server.
   */
  @Override
  public Optional<Integer> getServerPriority(
    String accountId,
    String serverId
  )
  {
    return Optional.ofNullable( getContainer( accountId ) ).map( replicaInfo -> {
      Container container = DeepCopy.cloneContainer( replicaInfo.getContainer(
                                             "value" ) )
                                    .optContainer( REPLICA_SERVERS,
                                                   new ContainerImpl() );
      return Optional.ofNullable(
        container.has( serverId ) ? (int) (container
          .getContainer( serverId )
          .getLong( PRIORITY )) : null );
    } ).orElseGet( Optional::empty );
  }

  /**
   * Empty when there is no live entry; true when the entry lacks a status.
   */
  @Override
  public Optional<Boolean> getAccountStatus( String accountId )
  {
    return Optional
      .ofNullable( getContainer( accountId ) )
      .map( replicaInfo -> DeepCopy.cloneContainer( replicaInfo
                                      .getContainer( "value" ) )
                                   .optBoolean( STATUS, true ) );
  }

  /**
   * Lists every non-deleted account whatever its status.
   */
  @Override
  public List<String> getReplicaAccounts()
  {
    return ZEUtils.toStream( getFilteredMapIterator() ).map( Pair::getKey )
                                               .collect(
                                                 Collectors.toList() );
  }

  /**
   * Matches on the server's presence in the server map; disabled accounts are included.
   */
  @Override
  public List<String> getReplicaAccountsOnServer( String server )
  {
    return ZEUtils.toStream( getFilteredMapIterator() ).filter(
      entry -> entry.getValue()
                    .optContainer( REPLICA_SERVERS, new ContainerImpl() )
                    .keySet()
                    .contains( server ) )
                                               .map( Pair::getKey )
                                               .collect(
                                                 Collectors.toList() );
  }

  /**
   * False for missing or deleted accounts.
   */
  @Override
  public boolean isReplicaServerForAccount(
    String serverId,
    String accountId
  )
  {
    return Optional.ofNullable( getContainer( accountId ) ).map( replicaInfo -> {
      Container container = replicaInfo.getContainer( "value" )
                                       .optContainer( REPLICA_SERVERS,
                                                      new ContainerImpl() );
      return DeepCopy.cloneContainer( container )
                     .keySet()
                     .contains( serverId );
    } ).orElse( false );
  }

  /**
   * Compares the stored long priority exactly. When several servers share that priority, the first
   * one in key iteration order is returned. A missing account yields empty.
   */
  @Override
  public Optional<String> getAccountDestinationWithPriority(
    String accountId,
    long priority
  )
  {
    Container accountReplicas = Optional.ofNullable( getContainer( accountId ) )
                                        .map( replicaInfo -> DeepCopy.cloneContainer(
                                          replicaInfo.getContainer( "value" )
                                                     .optContainer(
                                                       REPLICA_SERVERS,
                                                       new ContainerImpl() ) ) )
                                        .orElse( new ContainerImpl() );
    return accountReplicas.keySet()
                          .stream()
                          .filter(
                            serverId -> accountReplicas
                                          .getContainer( serverId )
                                          .getLong( PRIORITY ) == priority )
                          .findFirst();
  }

  // entries flagged as deleted are treated as missing
  @Nullable
  private Container getContainer( String accountId )
  {
    // Returns the whole stored entry; callers unwrap "value" themselves.
    return clusterServiceAccessor
      .getNullableValue( "replica_account_servers_store", accountId )
      .map( container -> container.optBoolean( "deleted", false )
                         ? null
                         : container )
      .orElse( null );
  }

  /**
   * Unlike getContainer, each pair already carries the unwrapped "value" payload, so callers read
   * "replica-servers" from it directly.
   */
  private Iterator<Pair<String, Container>> getFilteredMapIterator()
  {
    return new IteratorWrapper<>(
      this.clusterServiceAccessor
        .query( "replica_account_servers_store",
                container -> !container.optBoolean(
                  "deleted",
                  false ) ),
      element -> Pair.of( element.getKey(),
                          element.getValue().getContainer( "value" ) ) );
  }
}
