package com.jalretia.lib;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is a mix between a HashMap and a LinkedList <br/>
 * The list is created based on a selector key K and ordered in way based on
 * an {@link Optional}&lt;{@link Comparator}&gt;</br>
 *
 * @param K class of the key to select a particular list
 * @param V class of the element stored in the list
 */
public class QueueMap<K, V> {

  /**
   * LinkedHashMap keeps keys in insertion order, so the "first" queue belongs to the oldest key
   * still present. A key that is emptied and added again moves to the end.
   */
  private final Map<K, Queue<V>> mMap;
  private final Optional<Comparator<V>> mValueComparator;
  private final ReentrantLock mMapLock;
  /**
   * Total number of elements across all queues. It is volatile so size() can read it without
   * taking the lock.
   */
  private volatile int mSize;
  private Optimizer<K, V> mOptimizer;
  
  public QueueMap() {
    this(null);
  }

  public QueueMap(Comparator<V> valueComparator) {
    // The default optimizer returns the polled value unchanged, so optimizedPollElement then
    // behaves like pollElement.
    this(valueComparator, sIDENTITY);
  }

  public QueueMap(Comparator<V> valueComparator, Optimizer<K, V> optimizer) {
    mMap = new LinkedHashMap<>();
    mValueComparator = new Optional<>(valueComparator);
    mMapLock = new ReentrantLock();
    mSize = 0;
    mOptimizer = optimizer;
  }

  public void setOptimizer(Optimizer<K, V> optimizer) {
    mOptimizer = optimizer;
  }
  
  /**
   * Checks keys rather than mSize. This holds only while no key maps to an empty queue.
   */
  private void throwExceptionIfEmpty() {
    if (mMap.isEmpty())
      throw new NoSuchElementException();
  }
  
  /**
   * With a comparator, each key gets a PriorityQueue ordered by it. Otherwise it gets a LinkedList
   * that keeps insertion order.
   */
  private Queue<V> createQueueForKey() {
    Queue<V> newQueue;
    if (mValueComparator.hasValue())
      newQueue = new PriorityQueue<>(mValueComparator.getValue());
    else
      newQueue = new LinkedList<>();
    return newQueue;
  }

  /**
   * Check if this object is Empty <br>
   * This method is <b>always successful</b>
   *
   * @return true if empty
   */
  public boolean isEmpty() {
    // Takes the lock, whereas size() reads without it.
    mMapLock.lock();
    try {
      return mSize == 0;
    } finally {
      mMapLock.unlock();
    }
  }
  
  /**
   * Return the whole size of this QueueMap <br>
   * The returned size count all the elements present in all the list
   *
   * @return the size
   */
  public int size() {
    return mSize;
  }

  /**
   * Return the size of the list selected by the {@code key K} <br>
   * If the list referenced doesn't exists, return 0
   *
   * @param key key associated to the list
   *
   * @return the size the list relative to {@code key K}
   */
  public int size(K key) {
    mMapLock.lock();
    try {
      if (mMap.containsKey(key))
        return mMap.get(key).size();
      return 0;
    } finally {
      mMapLock.unlock();
    }
  }

  /**
   * Return the number of (key, value) presents in the map <br>
   * It is very insecure and you should avoid use this method <br/>
   * Use only for debug purpose
   * @return the mapSize
   */
  public int mapSizeUnsafe() {
    return mMap.keySet().size();
  }

  /* Unsafe methods */

  private void addUnsafe(K key, V value) {
    mMap.computeIfAbsent(key, k -> createQueueForKey());
    mMap.get(key).add(value);
    mSize ++;
  }
  
  /**
   * An empty collection registers no key, so that no key maps to an empty queue.
   */
  private void addAllUnsafe(K key, Collection<V> values) {
    final int COLLECTION_SIZE = values.size();
    if (COLLECTION_SIZE == 0)
      return;
    mMap.computeIfAbsent(key, k -> createQueueForKey());
    mMap.get(key).addAll(values);
    mSize += COLLECTION_SIZE;
  }
  
  /**
   * Detaches the whole first queue and subtracts its length from mSize. The returned queue is no
   * longer in the map.
   */
  private Queue<V> pollUnsafe() {
    throwExceptionIfEmpty();
    Map.Entry<K, Queue<V>> entry = mMap.entrySet().iterator().next();
    mMap.remove(entry.getKey());
    mSize -= entry.getValue().size();
    return entry.getValue();
  }
  
  /**
   * Returns the live queue. Elements added or removed through it are not counted in mSize.
   */
  private Queue<V> peekUnsafe() {
    throwExceptionIfEmpty();
    return mMap.entrySet().iterator().next().getValue();
  }
  
  /**
   * Drops the key once its queue is empty, so the next call moves on to the following key.
   */
  private V pollElementUnsafe() {
    throwExceptionIfEmpty();
    Map.Entry<K, Queue<V>> entry = mMap.entrySet().iterator().next();
    V value = entry.getValue().poll();
    if (entry.getValue().isEmpty())
      mMap.remove(entry.getKey());
    mSize--;
    return value;
  }
  
  private V peekElementUnsafe() {
    throwExceptionIfEmpty();
    return mMap.entrySet().iterator().next().getValue().peek();
  }

  /* Safe methods */

  /**
   * Add an element to the (key, value) pairs
   * @param key key associated to the list
   * @param value the element to add. The element will be added in the list associated with the given {@code key K}
   */
  public void add(K key, V value) {
    mMapLock.lock();
    try {
      addUnsafe(key, value);
    } finally {
      mMapLock.unlock();
    }
  }
  
  /**
   * Add a {@link Collection} to the (key, value) pairs
   *
   * @param key key associated to the list
   * @param values a Collection of elements to add. The element will be added in the list associated with the given {@code key K}
   */
  public void addAll(K key, Collection<V> values) {
    mMapLock.lock();
    try {
      addAllUnsafe(key, values);
    } finally {
      mMapLock.unlock();
    }
  }

  /**
   * Remove and return the first list <br>
   *
   * @return the first list independently from the query
   */
  public Queue<V> poll() {
    mMapLock.lock();
    try {
      return pollUnsafe();
    } finally {
      mMapLock.unlock();
    }
  }

  /**
   *
   * @return the first list hasn't removed of the QueueMap
   */
  public Queue<V> peek() {
    mMapLock.lock();
    try {
      return peekUnsafe();
    } finally {
      mMapLock.unlock();
    }
  }

  /**
   * @return the first element of the first list
   */
  public V pollElement() {
    mMapLock.lock();
    try {
      return pollElementUnsafe();
    } finally {
      mMapLock.unlock();
    }
  }

  /**
   * This method call the {@link Optimizer} and
   * return the element in the way specified by {@link Optimizer#optimize(QueueMap, Object, Object)}<br/>
   * If not specified the the behaviour of this method is identical with the behaviour
   * of {@link QueueMap#pollElement()}
   *
   * @return the first element of the first list
   */
  public V optimizedPollElement() {
    mMapLock.lock();
    try {
      // The key is read before polling because polling can remove it; on an empty map this throws
      // NoSuchElementException. The optimizer runs while the lock is held, and since the lock is
      // reentrant it may call back into this QueueMap.
      return mOptimizer.optimize(this, mMap.keySet().iterator().next(), pollElementUnsafe());
    } finally {
      mMapLock.unlock();
    }
  }

  /**
   *
   * @return the same element of call {@link QueueMap#pollElement()} without removing the element
   */
  public V peekElement() {
    mMapLock.lock();
    try {
      return peekElementUnsafe();
    } finally {
      mMapLock.unlock();
    }
  }

  public void clear() {
    mMapLock.lock();
    try {
      mMap.clear();
      mSize = 0;
    } finally {
      mMapLock.unlock();
    }
  }

  /**
   * Receives the key and value just polled, and returns the element to hand back to the caller.
   */
  public interface Optimizer<K, V> {
    /**
     * @param queueMapToOptimize the reference of the calling QueueMAp
     * @return the next element according to a criterion
     */
    public V optimize(QueueMap<K, V> queueMapToOptimize, K keyLastPolledElement, V valueLastPolledElement);
  }

  /**
   * One shared raw-typed instance serves every QueueMap and returns the polled value as is.
   */
  private final static Optimizer sIDENTITY = new Optimizer() {
    public Object optimize(QueueMap queueMapToOptimize, Object keyLastPolledElement, Object valueLastPolledElement) {
      return valueLastPolledElement;
    }
  };
}
