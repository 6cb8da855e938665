/*
 * Holds the criteria of an account-status query and tests accounts and replicas against them.
 * parse reads four string sets and two optional status names from the request context, and the
 * getters expose them. matchAccount and matchReplica combine the criteria with AND. An empty set
 * or an absent status places no restriction.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Error.BadParameterValue;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.papi.ZEPAPIContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.openzal.zal.Account;

public class GetAccountStatusFilter
{
  public enum AccountStatus
  {
    ACTIVE,
    PAUSED;

    /**
     * Maps true to ACTIVE and false to PAUSED.
     */
    static AccountStatus fromAccountStatus(boolean status)
    {
      return status ? ACTIVE : PAUSED;
    }
  }

  enum ReplicaStatus
  {
    AVAILABLE,
    UNAVAILABLE;

    /**
     * Maps true to AVAILABLE and false to UNAVAILABLE.
     */
    public static ReplicaStatus fromStatus(boolean available)
    {
      return available ? AVAILABLE : UNAVAILABLE;
    }
  }

  /**
   * One replica of an account: the server holding it and whether it is available.
   */
  public static class ReplicaFilterData
  {
    private final String serverName;
    private final boolean available;

    public ReplicaFilterData(String serverName, boolean available)
    {
      this.serverName = serverName;
      this.available = available;
    }

    public String getServerName()
    {
      return serverName;
    }

    public boolean isAvailable()
    {
      return available;
    }
  }

  private final Set<String> mailHost;
  private final Set<String> replicaServer;
  private final Set<String> accounts;
  private final Set<String> domains;
  private final Optional<AccountStatus> accountStatus;
  private final Optional<ReplicaStatus> replicaStatus;

  public GetAccountStatusFilter(
    Set<String> mailHosts,
    Set<String> replicaServer,
    Set<String> accounts,
    Set<String> domains,
    Optional<AccountStatus> accountStatus,
    Optional<ReplicaStatus> replicaStatus
  )
  {
    this.mailHost = mailHosts;
    this.replicaServer = replicaServer;
    this.accounts = accounts;
    this.domains = domains;
    this.accountStatus = accountStatus;
    this.replicaStatus = replicaStatus;
  }

  /**
   * Status names are upper-cased before valueOf, so "paused" becomes PAUSED. A name matching no
   * constant makes valueOf throw IllegalArgumentException here instead of BadParameterValue.
   */
  public static GetAccountStatusFilter parse( ZEPAPIContext context )
    throws ZxError
  {
    return new GetAccountStatusFilter(
      asStringSet( context, "mailHost" ),
      asStringSet( context, "replicaServer" ),
      asStringSet( context, "accounts" ),
      asStringSet( context, "domains" ),
      asOptionalString( context, "accountStatus" ).map( String::toUpperCase ).map( AccountStatus::valueOf ),
      asOptionalString( context, "replicaStatus" ).map( String::toUpperCase ).map( ReplicaStatus::valueOf )
    );
  }

  private static Set<String> asStringSet(ZEPAPIContext context, String key)
    throws ZxError
  {
    // A failure reading the set is turned into BadParameterValue naming the key.
    return Try.of( () -> context.getSet( key ) ).orElseThrow( ZxError.class, err -> new BadParameterValue( key, null ) );
  }

  private static Optional<String> asOptionalString( ZEPAPIContext context, String key )
    throws ZxError
  {
    // A missing parameter yields an empty Optional through the null default, while a failed read
    // becomes BadParameterValue.
    return Try.of( () -> context.getParameter( key, null ) )
      .map( Optional::ofNullable )
      .orElseThrow( ZxError.class, err -> new BadParameterValue( key, null ) );
  }

  public Set<String> getMailHost()
  {
    return mailHost;
  }

  public Set<String> getReplicaServer()
  {
    return replicaServer;
  }

  public Set<String> getAccounts()
  {
    return accounts;
  }

  public Set<String> getDomains()
  {
    return domains;
  }

  public Optional<AccountStatus> getAccountStatus()
  {
    return accountStatus;
  }

  public Optional<ReplicaStatus> getReplicaStatus()
  {
    return replicaStatus;
  }

  /**
   * Every configured criterion must hold. The replica criteria look at the whole replica
   * collection, so a single replica on a requested server, or a single replica with the requested
   * status, is enough. They need not be the same replica.
   */
  public boolean matchAccount(
    Account account,
    AccountStatus accountStatus,
    Collection<ReplicaFilterData> replicaFilterData )
  {
    // With no replicas, both derived sets are empty, so any non-empty replicaServer filter or
    // present replicaStatus filter rejects the account.
    Set<String> replicaServers = replicaFilterData.stream().map( ri -> ri.getServerName() ).collect( Collectors
      .toSet() );
    Set<ReplicaStatus>
      replicaStatuses =
      replicaFilterData.stream().map( ri -> ReplicaStatus.fromStatus( ri.isAvailable() ) ).collect( Collectors
        .toSet() );

    return getAccountStatus().map( st -> st == accountStatus ).orElse( true ) &&
           ( getDomains().isEmpty() ||
             getDomains().contains( account.getDomainName() ) ) &&
           ( getMailHost().isEmpty() || getMailHost().contains( account.getMailHost() ) ) &&
           ( getReplicaServer().isEmpty() || nonEmptyIntersection( getReplicaServer(), replicaServers ) ) &&
           getReplicaStatus().map( replicaStatuses::contains ).orElse( true );
  }

  /**
   * Applies only the replica server and replica status criteria to a single replica. For example,
   * with replicaStatus AVAILABLE, a replica whose available flag is false fails.
   */
  public boolean matchReplica( ReplicaFilterData replicaInfo)
  {
    ReplicaStatus rs = ReplicaStatus.fromStatus( replicaInfo.available );

    return  ( getReplicaServer().isEmpty() || replicaServer.contains(replicaInfo.getServerName())) &&
            replicaStatus.map(st -> rs == st).orElse(true);
  }

  /**
   * Copies s1 so the caller's set is left unchanged, then keeps only elements also in s2. {a,b}
   * with {b,c} leaves {b} and returns true.
   */
  private static <T> boolean nonEmptyIntersection(Set<T> s1, Set<T> s2)
  {
    HashSet<T> intersection = new HashSet<>(s1);
    intersection.retainAll(s2);
    return !intersection.isEmpty();
  }
}
