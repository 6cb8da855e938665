/*
 * Keeps one integer counter per key in a concurrent map. Each operation is a single atomic map
 * call, so the read and the update of one key cannot interleave with another thread's.
 */
package com.jalretia.modules.auth;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class CountersMap<K> {

  private final ConcurrentHashMap<K, Integer> counters = new ConcurrentHashMap<>();

  public Optional<Integer> get(K k) {
    return Optional.ofNullable(counters.get(k));
  }

  public Integer getOrStore(K k, Integer newValue) {
    // Returns the value that ends up stored: an existing 3 stays 3 even when newValue is 0.
    return Optional.ofNullable(counters.putIfAbsent(k, newValue)).orElse(newValue);
  }

  public Integer increment(K k) {
    // An absent key starts at 1; otherwise the counter goes up by one, and the new value is
    // returned.
    return counters.merge(k, 1, (old,__) -> old + 1);
  }

  public boolean resetIf(K k, Predicate<Integer> predicate) {
    // a zero counter that is not reset gets removed from the map
    Integer newValue = counters.computeIfPresent(k,
        (__,old) -> predicate.test(old) ? Integer.valueOf(0) : (old==0 ? null : old)
    );

    if(newValue==null) return false;

    return newValue==0;
  }

  public Integer reset(K k) {
    // This returns the previous counter, or null if the key was absent.
    return counters.put(k, 0);
  }

}
