/*
 * Caches Tika text extraction results, keyed by the SHA-1 hex digest of the content.
 * extractPlainText reads the whole data source once to get its length and digest, then looks the
 * digest up in an LRU map. On a miss it hands the same source to Tika and stores the text only
 * when the content is longer than the caching threshold. init must run first, since it builds the
 * map and reads the threshold and size limit from the local server's config. The map evicts the
 * least recently used keys once its estimated string memory exceeds the limit.
 */
package com.jalretia.modules.powerstore.index;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.activation.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.TemporaryIndexingError;
import org.openzal.zal.index.Indexer;

@Singleton
public class ProxyCachedHandler implements Indexer
{
  private final ServerConfig                   mServerConfig;

  /**
   * Created in init, so init must run before extraction, clearCache or updateCacheMaxSize.
   */
  private LRUCachedHashMap<String, String> mLRUmap;
  /**
   * A length in bytes: only items strictly longer than this are cached.
   */
  private long cachingThreshold;

  private final TikaMimeHandler mTikaMimeHandler;
  private final Provisioning    mProvisioning;


  @Inject
  public ProxyCachedHandler(
      TikaMimeHandler indexerHandlerHandler,
      ConfigProvider configProvider,
      Provisioning provisioning)
  {
    mTikaMimeHandler = indexerHandlerHandler;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public void init()
  {
    Server localServer = mProvisioning.getLocalServer();
    cachingThreshold = mServerConfig.getIndexerCachingThreshold(localServer);

    long cacheMaxSize = mServerConfig.getIndexerCacheMaxSize(localServer);
    mLRUmap = new LRUCachedHashMap<>(cacheMaxSize);

    mTikaMimeHandler.init();
  }

  public void updateCachingThreshold(long cachingThreshold){
    if(cachingThreshold!=this.cachingThreshold){
      this.cachingThreshold = cachingThreshold;
    }
  }

  /**
   * The new limit only takes effect at the next put; nothing is evicted here.
   */
  public void updateCacheMaxSize(long value)
  {
    mLRUmap.updateCacheMaxSize(value);
  }

  public void clearCache()
  {
    mLRUmap.clear();
  }

  @Override
  public boolean canHandle(final String contentType, final String fileExtension)
  {
    return mTikaMimeHandler.canHandle(contentType, fileExtension);
  }

  @Override
  public String extractPlainText(
      final DataSource dataSource, final String contentType, final String fileExtension, final String itemPath
  ) throws TemporaryIndexingError
  {
    LengthAndDigest lengthAndDigest = null;
    try
    {
      lengthAndDigest = getSizeOfDataSourceAndCalculateDigest(dataSource);
    }
    catch(IOException e)
    {
      ZELog.powerstore.crit(ZEUtils.exceptionToString(e));
      return "";
    }
    String output;
    String digest = lengthAndDigest.digest;
    // A hit also moves the key to most recently used.
    output = mLRUmap.get(digest);
    if(output != null){
      if(itemPath == null || itemPath.isEmpty()) {
      } else {
        ZELog.powerstore.debug("Jalretia indexing extractPlainText of: " + itemPath + "[cache hit]");
      }
    }else{
      if(itemPath == null || itemPath.isEmpty()) {
      } else {
        ZELog.powerstore.info("Jalretia indexing extractPlainText of: " + itemPath + "[cache miss]");
      }
      // The DataSource contract requires getInputStream to return a new stream on each call, so
      // Tika reads from the start after the digest pass.
      output = mTikaMimeHandler.extractPlainText(dataSource, contentType, fileExtension, itemPath);
      // With a threshold of 1024, a 1024-byte item is not cached and a 1025-byte item is.
      if(lengthAndDigest.length>cachingThreshold){
        mLRUmap.put(digest, output);
      }

    }
    return output;
  }

  /**
   * Streams the content in 64 KiB chunks, feeding each chunk to SHA-1 and summing the byte counts.
   * The digest is 40 lowercase hex characters.
   */
  LengthAndDigest getSizeOfDataSourceAndCalculateDigest(final DataSource dataSource) throws IOException
  {

    InputStream is = null;
    final String real_digest_sha1;
    long final_length = 0;
    {
      int BUFFER_CONTENT_SIZE = 65536;
      byte[] buffer = new byte[BUFFER_CONTENT_SIZE];

      try
      {
        is = dataSource.getInputStream();
        MessageDigest md_sha1 = null;
        try
        {
          md_sha1 = MessageDigest.getInstance("SHA1");
        }
        catch(NoSuchAlgorithmException e)
        {
          // A missing algorithm becomes unchecked, so callers only see IOException for read
          // problems.
          throw new RuntimeException(e);
        }
        while(true)
        {
          int read = is.read(buffer, 0, BUFFER_CONTENT_SIZE);
          if(read == -1)
          {
            byte[] buff_digest_sha1 = md_sha1.digest();
            real_digest_sha1 = Hex.encodeHexString(buff_digest_sha1);

            break;
          }
          md_sha1.update(buffer, 0, read);
          final_length += read;
        }
      }
      finally
      {
        // Runs even if reading throws, so the stream is always released.
        ZEUtils.closeQuietly(is);
      }
    }


    return new LengthAndDigest(final_length,real_digest_sha1);
  }

  @VisibleForTesting
  boolean isCached(String digest)
  {
    return mLRUmap.containsKey(digest);
  }

  /**
   * The key list tracks recency, with index 0 least recently used and the end most recent; the map
   * holds the values. put, get, containsKey and clear hold the lock.
   */
  static class LRUCachedHashMap<K, V>
  {

    final Lock lock = new ReentrantLock();
    private long cacheMaxSize;

    private ArrayList<K> arrayList;
    private HashMap<K, V> map;

    public LRUCachedHashMap(long cacheMaxSize)
    {
      this.cacheMaxSize = cacheMaxSize;
      arrayList = new ArrayList<K>();
      map = new HashMap<K, V>();
    }

    public void updateCacheMaxSize(long cacheMaxSize)
    {
      this.cacheMaxSize = cacheMaxSize;
    }

    public void put(K key, V value)
    {
      lock.lock();
      try
      {
        map.put(key, value);
        // Removing first makes a re-put move the key to the end instead of duplicating it.
        arrayList.remove(key);
        arrayList.add(key);
        long size = calcSize();
        // Evicts from the front until the estimate fits. An entry that alone exceeds the limit is
        // evicted too, leaving the map empty.
        while(size > cacheMaxSize)
        {
          K keyToDelete = arrayList.get(0);
          arrayList.remove(keyToDelete);
          map.remove(keyToDelete);

          size = calcSize();
        }

      }
      finally
      {
        lock.unlock();
      }
    }


    public V get(K key)
    {
      lock.lock();
      try
      {
        if(arrayList.remove(key))
        {
          arrayList.add(key); // put last key
        }

        return map.get(key);
      }
      finally
      {
        lock.unlock();
      }

    }

    public boolean containsKey(K key)
    {
      lock.lock();
      try
      {
        // Reads the list and, unlike get, leaves recency unchanged.
        return arrayList.contains(key);
      }
      finally
      {
        lock.unlock();
      }
    }


    /**
     * Each key is counted twice, once for the map and once for the list. A 40-character digest
     * gives 36+80 = 116, so 232, plus 2036 for a 1000-character value: 2268 per entry. It is
     * recomputed over every entry at each eviction step.
     */
    private long calcSize()
    {
      long size = 0;
      for(Map.Entry<K, V> kvEntry : map.entrySet())
      {
        size += stringSize((String) kvEntry.getKey());
        size += stringSize((String) kvEntry.getValue());
      }
      for(K k : arrayList)
      {
        size += stringSize((String) k);
      }

      return size;
    }


    // rough estimate of the memory used by a string
    private long stringSize(String string)
    {
      return 36 + string.length() * 2;
    }

    public void clear()
    {
      lock.lock();
      try
      {
        arrayList.clear();
        map.clear();
      }
      finally
      {
        lock.unlock();
      }
    }
  }

  /**
   * Byte count and hex SHA-1 digest from one pass over a data source.
   */
  static class LengthAndDigest {
    public long length;
    public String digest;

    public LengthAndDigest(long length, String digest)
    {
      this.length = length;
      this.digest = digest;
    }
  }

}
