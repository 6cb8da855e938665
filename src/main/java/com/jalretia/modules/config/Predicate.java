package com.jalretia.modules.config;

/**
 * Filter applied to the records of a cluster store by ClusterServiceAccessor.query: it gets the
 * whole record (its "key", "value", "time" and, for a deleted entry, "deleted").
 */
public interface Predicate<T>
{
  boolean apply(T event);
}
