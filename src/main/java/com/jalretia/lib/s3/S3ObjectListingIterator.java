/*
 * Walks an S3 listing lazily, yielding a page's common prefixes first and then its object keys,
 * and fetches further pages while the listing reports truncation. The first request is sent only
 * on the first hasNext or next call. One key is buffered in mNext between calls, so hasNext can
 * look ahead without losing the key.
 */
package com.jalretia.lib.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class S3ObjectListingIterator implements Iterator<String>
{
  private final AmazonS3            mClient;
  private final ListObjectsRequest  mListObjectsRequest;
  private       Iterator<S3ObjectSummary> mObjects;
  private       Iterator<String>          mCommonPrefixes;
  private       ObjectListing             mObjectListing;
  private       String                    mNext;

  public S3ObjectListingIterator(
    AmazonS3 client,
    ListObjectsRequest listObjectsRequest )
  {
    mClient = client;
    mListObjectsRequest = listObjectsRequest;
    mObjects = null;
    mObjectListing = null;
    mNext = null;
  }

  @Override
  public boolean hasNext()
  {
    return mNext != null || readNext();

  }

  @Override
  public String next()
  {
    try {
      // Clearing mNext in finally means that hasNext followed by next returns the looked-ahead key
      // exactly once, and a bare next still moves forward.
      if (mNext == null && !readNext() ) {
        throw new NoSuchElementException();
      }
      return mNext;
    } finally {
      mNext = null;
    }
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Keys equal to the request's marker are skipped among both the prefixes and the objects. A
   * truncated page with no usable key recurses into the next batch, so empty pages are passed over
   * until a key turns up or the listing ends.
   */
  private boolean readNext() {

    if (mObjectListing == null) {
      mObjectListing = mClient.listObjects( mListObjectsRequest );
      mObjects = mObjectListing.getObjectSummaries().iterator();
      mCommonPrefixes = mObjectListing.getCommonPrefixes().iterator();
    }

    while( mCommonPrefixes.hasNext() ) {
      String nextKey = mCommonPrefixes.next();

      if( mListObjectsRequest.getMarker() == null ||
          !mListObjectsRequest.getMarker().equals( nextKey ) )
      {
        mNext = nextKey;
        return true;
      }
    }

    while( mObjects.hasNext() ) {
      String nextKey = mObjects.next().getKey();

      if (mListObjectsRequest.getMarker() == null ||
          !mListObjectsRequest.getMarker().equals( nextKey ))
      {
        mNext = nextKey;
        return true;
      }
    }

    if (mObjectListing.isTruncated()) {
      mObjectListing = mClient.listNextBatchOfObjects( mObjectListing );
      mObjects = mObjectListing.getObjectSummaries().iterator();
      mCommonPrefixes = mObjectListing.getCommonPrefixes().iterator();
      return readNext();
    }

    return false;
  }
}
