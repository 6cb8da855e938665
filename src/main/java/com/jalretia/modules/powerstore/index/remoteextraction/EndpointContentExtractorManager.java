/*
 * Holds the current remote content extractor endpoints and hands out, per request, an ordered list
 * of them to try. A Strategy object stands for the endpoint set: NoEndpointStrategy when there are
 * none and RoundRobinStrategy otherwise. init and updateEndpoints replace the strategy wholesale.
 * Callers ask isEndpointContextExtractionsEnabled and call getEndpoints, whose starting endpoint
 * rotates from one call to the next.
 */
package com.jalretia.modules.powerstore.index.remoteextraction;

import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Provisioning;

@Singleton
public class EndpointContentExtractorManager
{
  private final ServerConfig serverConfig;
  private final Provisioning provisioning;
  /**
   * Starts as NoEndpointStrategy; init and updateEndpoints replace it rather than change it.
   */
  private Strategy           strategy;

  static class RoundRobinStrategy implements Strategy
  {
    /**
     * Number of endpoints given to the constructor; each getEndpointsIterator call pulls exactly
     * this many items from the endless cycle.
     */
    int                             size;
    //never null
    Iterator<String> endpoints;

    public RoundRobinStrategy( Collection<String> endpoints )
    {
      if ( endpoints.isEmpty())
      {
        size = 0;
        this.endpoints = Collections.emptyIterator();
      }
      else {
        size = endpoints.size();
        // we use stateful roundrobin
        this.endpoints = Iterables.cycle( endpoints ).iterator();
      }
    }

    @Override
    public synchronized Iterator<String> getEndpointsIterator()
    {
      if ( size == 0)
      {
        return endpoints;
      }
      // Example with endpoints A, B, C: the first call returns A, B, C and skips A, the next
      // returns B, C, A, and the one after returns C, A, B. Being synchronized keeps each rotation
      // whole when threads call at once.
      List<String> newList = new ArrayList<>( size );
      for ( int i = 0; i < size; i++ )
      {
        newList.add( endpoints.next() );
      }
      // advance by one so the next request starts from the following endpoint
      endpoints.next();
      return newList.iterator();
    }

    @Override
    public boolean hasEndpoints()
    {
      return size > 0;
    }
  }

  private static class NoEndpointStrategy implements Strategy
  {
    @Override
    public Iterator<String> getEndpointsIterator()
    {
      return Collections.emptyIterator();
    }

    @Override
    public boolean hasEndpoints()
    {
      return false;
    }
  }

  @Inject
  public EndpointContentExtractorManager( ConfigProvider configProvider, Provisioning provisioning )
  {
    this.serverConfig = configProvider.getServerConfig();
    this.provisioning = provisioning;
    this.strategy = new NoEndpointStrategy();
  }

  private static Strategy getStrategy( Collection<String> endpoints )
  {
    if ( endpoints.isEmpty())
    {
      return new NoEndpointStrategy();
    }
    return new RoundRobinStrategy( endpoints );
  }

  public void init()
  {
    Set<String> contentExtractorEndpoints =
      serverConfig.getContentExtractorEndpoints( provisioning.getLocalServer());
    // An empty configured set leaves the current strategy in place instead of installing
    // NoEndpointStrategy.
    if ( !contentExtractorEndpoints.isEmpty())
    {
      this.strategy = getStrategy( contentExtractorEndpoints );
    }
  }

  public void updateEndpoints( Collection<String> endpoints )
  {
    // Blank strings are dropped and duplicates collapse into the set, so a list holding only blank
    // entries turns remote extraction off.
    this.strategy = getStrategy( endpoints.stream().filter( StringUtils::isNotBlank ).collect(
      Collectors.toSet()
    ));
  }

  public boolean isEndpointContextExtractionsEnabled()
  {
    return strategy.hasEndpoints();
  }

  public Iterator<String> getEndpoints()
  {
    return strategy.getEndpointsIterator();
  }

  interface Strategy
  {
    Iterator<String> getEndpointsIterator();
    boolean hasEndpoints();
  }
}
