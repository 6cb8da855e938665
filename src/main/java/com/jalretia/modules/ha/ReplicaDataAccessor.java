/*
 * Contract for recording which servers hold replicas of an account, each with a priority, plus an
 * account-level enabled flag. Operations that change data return Try to report failure, while
 * queries return Optional, lists or booleans. ReplicaServer carries one server id and priority in
 * the results of listServersByPriority.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public interface ReplicaDataAccessor
{
  Try<Void> upsertReplicaServer(
    String accountId,
    String serverId,
    int priority
  );

  Try<Void> removeReplicaServer(
    String accountId,
    String serverId
  );

  Try<Void> switchReplicaServer(
    String accountId,
    String serverIdSource,
    String serverIdDestination
  );

  Try<Void> setAccountReplicaEnabled( String accountId );

  Try<Void> setAccountReplicaDisabled( String accountId );

  Optional<Container> get( String accountId );

  List<ReplicaServer> listServersByPriority( String accountId );

  Optional<Integer> getServerPriority(
    String accountId,
    String serverId
  );

  Optional<Boolean> getAccountStatus( String accountId );

  List<String> getReplicaAccounts();

  List<String> getReplicaAccountsOnServer( String server );

  boolean isReplicaServerForAccount(
    String serverId,
    String accountId
  );

  Optional<String> getAccountDestinationWithPriority(
    String accountId,
    long priority
  );

  /**
   * Ordering uses priority, ascending, but equals and hashCode use only the server id. Two
   * different servers with priority 1 therefore compare as 0 yet are unequal. The same server with
   * priorities 1 and 3 is equal yet does not compare as 0.
   */
  class ReplicaServer implements Comparable<ReplicaServer>
  {
    private final String serverId;
    private final int    priority;

    public ReplicaServer(
      String serverId,
      int priority
    )
    {
      this.serverId = serverId;
      this.priority = priority;
    }

    public String getServerId()
    {
      return this.serverId;
    }

    public int getPriority()
    {
      return this.priority;
    }

    @Override
    public int compareTo( ReplicaServer replicaServer )
    {
      return Integer.compare( this.priority, replicaServer.priority );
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
      ReplicaServer that = (ReplicaServer) o;
      return Objects.equals( this.serverId, that.serverId );
    }

    @Override
    public int hashCode()
    {
      return Objects.hash( this.serverId );
    }
  }
}
