/*
 * Computes SHA-256, SHA-1 and SHA-384 digests of blob content through VfsUtils and keeps them,
 * with the byte count, for later lookup and comparison. Each calculate variant takes the returned
 * digest set's iterator and assigns its first three elements to SHA-256, SHA-1 and SHA-384, in
 * that order. A calculate call must come before any getter: until then the digests are null, and
 * getSize throws NullPointerException when it unboxes the null mBytesRead.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.powerstore.AbstractBlobInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Pair;

public class ZEBlobDigest {
  private String mSha1;
  private String mSha256;
  private String mSha384;
  private Long mBytesRead;

  public ZEBlobDigest() {
  }

  public long calculatePlainStream(InputStream uncompressedStream) throws IOException {
    try {
      // The pair holds the digest strings and the number of bytes read. That count is both stored
      // and returned.
      Pair<Set<String>, Long> blobInfo = VfsUtils.computeUncompressedDigest(uncompressedStream);

      Iterator<String> digests = blobInfo.getFirst().iterator();
      mSha256 = digests.next();
      mSha1 = digests.next();
      mSha384 = digests.next();
      this.mBytesRead = blobInfo.getSecond();
      return blobInfo.getSecond();
    } catch (VfsError vfsError) {
      // VfsError is rethrown as an IOException to match this method's signature.
      throw vfsError.toIOException();
    }
  }

  public long calculate(InputStream inputStream, long fileSize, long uncompressedSize) throws IOException {
    try {
      Pair<Set<String>, Long> blobInfo = VfsUtils.computeDigests(
          inputStream, fileSize, uncompressedSize);
      Iterator<String> digests = blobInfo.getFirst().iterator();
      mSha256 = digests.next();
      mSha1 = digests.next();
      mSha384 = digests.next();

      mBytesRead = blobInfo.getSecond();
      return blobInfo.getSecond();
    } catch (VfsError vfsError) {
      throw vfsError.toIOException();
    }
  }

  public long calculate(
      File file,
      AbstractBlobInfo abstractBlobInfo
  ) throws ZxError {
    // This variant declares ZxError, so digest failures propagate without conversion.
    Pair<Set<String>, Long> blobInfo = VfsUtils.computeDigests(file,
        abstractBlobInfo.getSize());
    Iterator<String> digests = blobInfo.getFirst().iterator();
    mSha256 = digests.next();
    mSha1 = digests.next();
    mSha384 = digests.next();
    mBytesRead = blobInfo.getSecond();
    return blobInfo.getSecond();
  }

  public String getDigestSHA1() {
    return mSha1;
  }

  public String getDigestSHA256() {
    return mSha256;
  }

  /**
   * Returns whether the given digest matches this digests. Note: multiple crypto hash functions
   * are used for the digest
   *
   * @param digest Digest to compare
   * @return True if the given digest matches this one
   */
  public boolean compareWith(String digest) {
    // Only SHA-1 and SHA-256 are checked; the SHA-384 value is never compared. A null digest
    // throws NullPointerException.
    if (digest.equals(getDigestSHA1()))
      return true;
    if (digest.equals(getDigestSHA256()))
      return true;

    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;

    if (getClass() != obj.getClass())
      return false;

    // Two digests are equal when either the SHA-256 or the SHA-1 strings match. This needs both
    // objects to have been calculated first, since the getters otherwise return null.
    if (((ZEBlobDigest) obj).getDigestSHA256().equals(getDigestSHA256()))
      return true;

    if (((ZEBlobDigest) obj).getDigestSHA1().equals(getDigestSHA1()))
      return true;

    return false;
  }

  @Override
  public String toString() {
    return getDigestSHA256();
  }

  public long getSize() {
    return mBytesRead;
  }


}
