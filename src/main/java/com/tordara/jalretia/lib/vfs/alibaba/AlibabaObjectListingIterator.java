/*
 * Yields, as plain strings, the common prefixes and then the object keys of an OSS listing, one
 * page at a time. hasNext and next share a one-element lookahead in mNext, filled by readNext.
 * readNext requests a page when none is loaded. When a truncated page is used up, it moves the
 * request's marker to that page's next marker and asks again. The request object is changed in
 * place as pages advance.
 */
package com.tordara.jalretia.lib.vfs.alibaba;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the keys and common prefixes of an OSS listing, fetching the next page when one
 * is used up. The key equal to the request's marker is skipped.
 */
public class AlibabaObjectListingIterator implements Iterator<String> {
  private final OSSClient mClient;
  private final ListObjectsRequest mRequest;
  private ObjectListing mListing;
  private Iterator<String> mCommonPrefixes;
  private Iterator<OSSObjectSummary> mObjects;
  /**
   * The lookahead filled by readNext and cleared by next; null means nothing is buffered.
   */
  private String mNext;

  public AlibabaObjectListingIterator(OSSClient client, ListObjectsRequest request) {
    mClient = client;
    mRequest = request;
    mListing = null;
    mNext = null;
  }

  @Override
  public boolean hasNext() {
    return mNext != null || readNext();
  }

  @Override
  public String next() {
    try {
      if (mNext == null && !readNext()) {
        throw new NoSuchElementException();
      }
      return mNext;
    } finally {
      // Cleared in finally so each returned value is handed out once, and left null after the
      // throw as well.
      mNext = null;
    }
  }

  private boolean skipped(String key) {
    // Compares against the request's current marker, which after a page turn is the previous
    // page's next marker.
    return mRequest.getMarker() != null && mRequest.getMarker().equals(key);
  }

  private boolean readNext() {
    while (true) {
      if (mListing == null) {
        mListing = mClient.listObjects(mRequest);
        mCommonPrefixes = mListing.getCommonPrefixes().iterator();
        mObjects = mListing.getObjectSummaries().iterator();
      }
      while (mCommonPrefixes.hasNext()) {
        String key = mCommonPrefixes.next();
        if (!skipped(key)) {
          mNext = key;
          return true;
        }
      }
      while (mObjects.hasNext()) {
        String key = mObjects.next().getKey();
        if (!skipped(key)) {
          mNext = key;
          return true;
        }
      }
      if (!mListing.isTruncated()) {
        return false;
      }
      // Continues after the last key of this page; clearing mListing makes the loop fetch the next
      // page on its next pass.
      mRequest.setMarker(mListing.getNextMarker());
      mListing = null;
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
