/*
 * Adapts an AmazonS3 client to the S3-compatible storage abstraction for one bucket. Reads, whole
 * or ranged, go through the wrapped client, as do metadata lookups, deletes, listings, uploads,
 * copies, multipart uploads and bucket maintenance. Object metadata is kept in a per-instance
 * cache: getMetadata fills it on a miss, upload stores a locally built entry, and delete, copy and
 * emptyBucket drop the entries they affect. touch holds the cache lock while it checks for a key
 * and creates it. equals, hashCode and suitable compare credentials and location so instances can
 * be matched against each other.
 */
package com.jalretia.lib.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.ObjectStorageClientCache;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.s3.S3MetadataWrapper;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleClient;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class S3Client extends AbstractS3CompatibleClient {
  /**
   * Maximum number of keys sent in one multi-object delete call; delete(Iterator) flushes its
   * buffer whenever it reaches this size.
   */
  public static final int DELETE_REQUEST_SIZE = 500;

  private final AmazonS3 mClient;
  private final String mAccessKey;
  private final String mSecret;
  private final Optional<Region> mRegion;
  private final Optional<String> mEndpoint;
  /**
   * Keyed by object key only, without the bucket name; entries come either from a store lookup in
   * getMetadata or from the values passed to upload.
   */
  private final ObjectStorageClientCache<String, S3MetadataWrapper> mCache;

  public S3Client(AmazonS3 client, String bucketName, String accessKey, String secret,
      Optional<Region> region, Optional<String> endpoint) {
    super(bucketName);
    mClient = client;
    mAccessKey = accessKey;
    mSecret = secret;
    mRegion = region;
    mEndpoint = endpoint;

    mCache = new ObjectStorageClientCache<>();
  }

  @Override
  public boolean checkAvailability() {
    try {
      List<Bucket> buckets = mClient.listBuckets();
      for (Bucket bucket : buckets) {
        if (bucket.getName().equals(mBucketName)) {
          return true;
        }
      }
    } catch (Exception e) {
      ZELog.core.warn(ZEUtils.exceptionToString(e));
    }
    return false;
  }

  @Override
  public InputStream get(String key) {
    ZELog.powerstore.debug("Get object " + key);

    return mClient.getObject(mBucketName, key).getObjectContent();
  }

  @Override
  public InputStream get(String key, int bound) {
    ZELog.powerstore.debug("Get object " + key + " with bound " + bound);
    GetObjectRequest rangeObjectRequest = new GetObjectRequest(mBucketName, key).withRange(0L, bound);
    return mClient.getObject(rangeObjectRequest).getObjectContent();
  }

  @Override
  public ObjectMetadataWrapper getMetadata(String key) {
    // The supplier reaches the store only on a cache miss; checkExists expects a missing key to
    // surface here as an AmazonS3Exception with status 404.
    return mCache.get(key, () -> {
      ZELog.powerstore.debug("Retrieving metadata of " + key);
      return new S3MetadataWrapper(mClient.getObjectMetadata(mBucketName, key));
    });
  }

  @Override
  public void delete(Iterator<String> keyIterator) throws AmazonS3Exception {
    DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(mBucketName);
    ArrayList<DeleteObjectsRequest.KeyVersion> deleteObjectsRequestKeys = new ArrayList<>();

    // Holds the same keys as plain strings, used only for the debug log line.
    Collection<String> keysToDelete = new ArrayList<>(DELETE_REQUEST_SIZE);

    while (keyIterator.hasNext()) {
      String next = keyIterator.next();
      mCache.invalidate(next);

      deleteObjectsRequestKeys.add(new DeleteObjectsRequest.KeyVersion(next));
      keysToDelete.add(next);
      if (deleteObjectsRequestKeys.size() >= DELETE_REQUEST_SIZE) {
        ZELog.powerstore.debug("Deleting "+String.join(", ", keysToDelete));

        // One request object is reused for every batch, with its keys set from the current buffer;
        // the buffers are cleared only after deleteObjects returns.
        deleteObjectsRequest.setKeys(deleteObjectsRequestKeys);
        mClient.deleteObjects(deleteObjectsRequest);
        deleteObjectsRequestKeys.clear();
        keysToDelete.clear();
      }
    }

    // Sends the last batch when the key count is not a multiple of DELETE_REQUEST_SIZE.
    if (!deleteObjectsRequestKeys.isEmpty()) {
      deleteObjectsRequest.setKeys(deleteObjectsRequestKeys);
      mClient.deleteObjects(deleteObjectsRequest);
    }
  }

  @Override
  public void delete(String key) throws AmazonS3Exception {
    try {

      ZELog.powerstore.debug("Delete "+key);
      mCache.invalidate(key);
      mClient.deleteObject(mBucketName, key);
    } catch (AmazonS3Exception e) {
      // A 404 means the object is already gone and is ignored; any other status is rethrown. The
      // cache entry was dropped before the call either way.
      if (e.getStatusCode() != 404) {
        throw e;
      }
    }
  }

  @Override
  protected Iterator<String> getKeysWithPrefix(String key, boolean deep) {
    ZELog.powerstore.debug("Listing object with prefix " + key + " recursively " + deep);

    ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
    listObjectsRequest.setBucketName(mBucketName);
    listObjectsRequest.setMarker(key);
    listObjectsRequest.setPrefix(key);
    if (!deep) {
      listObjectsRequest.setDelimiter("/");
    }
    return new S3ObjectListingIterator(mClient, listObjectsRequest);
  }

  public PutObjectResult upload(@Nonnull String key, @Nonnull InputStream inputStream, @Nonnull ObjectMetadata metadata) {
    // Uses the Standard storage class.
    return upload(key, inputStream, metadata, StorageClass.Standard);
  }

  public PutObjectResult upload(@Nonnull String key, @Nonnull InputStream inputStream, @Nonnull ObjectMetadata metadata, @Nonnull StorageClass storageClass) {
    ZELog.powerstore.debug("Uploading " + key);
    PutObjectRequest putObjectRequest = new PutObjectRequest(mBucketName, key, inputStream, metadata);
    putObjectRequest.setStorageClass(storageClass);
    PutObjectResult putObjectResult = mClient.putObject(putObjectRequest);

    String eTag = putObjectResult.getETag();
    // A missing or blank ETag counts as a failed upload and is thrown before the cache is touched;
    // the message joins bucket and key with no separator.
    if (eTag == null || eTag.trim().isEmpty()) {
      throw new RuntimeException(
          String.format("can not upload %s%s", mBucketName, key));
    }
    // The cached metadata is built from the caller's content length, the local clock and the
    // chosen storage class, not read back from the store.
    mCache.put(key, new S3MetadataWrapper(metadata.getContentLength(), System.currentTimeMillis(), storageClass.toString()));

    return putObjectResult;
  }

  @Override
  public long copy(AbstractS3CompatibleFile src, AbstractS3CompatibleFile dst) throws VfsError {
    ZELog.powerstore.debug("Copy source " + src.getBucketName() + ":" + src.getFileKey() + " destination " + dst
        .getBucketName() + ":" + dst.getFileKey());
    String srcBucket = src.getBucketName();
    String dstBucket = dst.getBucketName();
    CopyObjectRequest copyObjectRequest = new CopyObjectRequest(srcBucket, src.getFileKey(), dstBucket, dst.getFileKey());
    // The source size is read synchronously; it picks the storage class below and is also the
    // value returned.
    long contentLength = src.size().syncAndGet();

    // storage class is chosen from the object content length
    copyObjectRequest.setStorageClass(StorageClass.fromValue(
        src.getFS().getStorageClassForObjectWithSize(contentLength)));

    mClient.copyObject(copyObjectRequest);
    // Only the destination entry is dropped because the source object is unchanged; since the
    // cache ignores buckets, this key is invalidated even when dst lies in another bucket.
    mCache.invalidate(dst.getFileKey());
    return contentLength;
  }

  @Override
  public boolean checkExists(@Nonnull String key) throws AmazonS3Exception {
    try {
      getMetadata(key);
      return true;
    } catch (AmazonS3Exception e) {
      if (e.getStatusCode() == 404) {
        return false;
      } else {
        throw e;
      }
    }


  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    S3Client s3Client = (S3Client) o;
    return Objects.equals(mBucketName, s3Client.mBucketName) &&
        Objects.equals(mAccessKey, s3Client.mAccessKey) &&
        Objects.equals(mSecret, s3Client.mSecret) &&
        Objects.equals(mRegion, s3Client.mRegion) &&
        Objects.equals(mEndpoint.map(e -> StringUtils.stripEnd(e, "/")), s3Client.mEndpoint.map(e -> StringUtils.stripEnd(e, "/")));
  }

  /**
   * Unlike equals, this ignores the bucket and compares endpoints without stripping slashes. It
   * needs matching credentials plus either both regions present and equal or both endpoints
   * present and equal; && binds tighter than ||, so those are the two alternatives.
   */
  public boolean suitable(S3Client s3Client) {
    return  Objects.equals(mAccessKey, s3Client.mAccessKey) &&
        Objects.equals(mSecret, s3Client.mSecret) &&
        (mRegion.isPresent() && s3Client.mRegion.isPresent() && mRegion.get().equals(s3Client.mRegion.get()) ||
            mEndpoint.isPresent() && s3Client.mEndpoint.isPresent() && mEndpoint.get().equals(s3Client.mEndpoint.get()));

  }

  @Override
  public int hashCode() {
    return Objects.hash(mAccessKey, mSecret, mRegion, mEndpoint.map(e -> StringUtils.stripEnd(e, "/")));
  }

  @Override
  public void createBucket() {
    boolean alreadyExists = false;
    List<Bucket> buckets = mClient.listBuckets();
    for (Bucket bucket : buckets) {
      if (bucket.getName().equals(mBucketName)) {
        alreadyExists = true;
        break;
      }
    }

    if (!alreadyExists) {
      mClient.createBucket(mBucketName);
    }
  }

  @Override
  public void emptyBucket(String prefix, boolean includeVersioning) {
    mCache.invalidateAll();

    ObjectListing objectListing = mClient.listObjects(mBucketName, prefix);

    while (true) {
      Iterator<?> objIter = objectListing.getObjectSummaries().iterator();
      while (objIter.hasNext()) {
        S3ObjectSummary objectSummary = (S3ObjectSummary) objIter.next();
        if (!prefix.equals(objectSummary.getKey())) {
          mClient.deleteObject(mBucketName, objectSummary.getKey());
        }
      }

      // Follows truncated listings page by page until the last one.
      if (objectListing.isTruncated()) {
        objectListing = mClient.listNextBatchOfObjects(objectListing);
      } else {
        break;
      }
    }

    // This pass deletes every version of the keys under the prefix, except the key equal to the
    // prefix.
    if (includeVersioning) {
      VersionListing list = mClient.listVersions(
          new ListVersionsRequest().withBucketName(mBucketName).withPrefix(prefix));
      while (true) {
        Iterator<?> iterator = list.getVersionSummaries().iterator();
        while (iterator.hasNext()) {
          S3VersionSummary s = (S3VersionSummary) iterator.next();
          if (!s.getKey().equals(prefix)) {
            mClient.deleteVersion(mBucketName, s.getKey(), s.getVersionId());
          }
        }

        if (list.isTruncated()) {
          list = mClient.listNextBatchOfVersions(list);
        } else {
          break;
        }
      }
    }
  }

  /**
   * The upload id in the returned result is what uploadPart, completeMultipartUpload and
   * abortMultipartUpload take; none of these multipart methods update the metadata cache.
   */
  public InitiateMultipartUploadResult initiateMultipartUpload(String key, StorageClass storageClass) {
    ZELog.powerstore.debug("Initiate multipart "+key);
    InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(mBucketName, key);
    request.setStorageClass(storageClass);
    return mClient.initiateMultipartUpload(request);
  }

  @Override
  public void abortMultipartUpload(String key, String uploadId) {
    ZELog.powerstore.debug("Aborting multipart "+uploadId+" object "+key);
    AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(mBucketName, key, uploadId);
    mClient.abortMultipartUpload(request);
  }

  /**
   * The returned result carries the part's ETag, which the caller collects into the PartETag list
   * passed to completeMultipartUpload; partNum and size are passed through unchanged.
   */
  public UploadPartResult uploadPart(String key, String uploadId, int partNum, long size, InputStream inputStream) {
    ZELog.powerstore.debug("Uploading part "+partNum+" multipart "+uploadId+" object "+key);
    UploadPartRequest uploadPartRequest = new UploadPartRequest();
    uploadPartRequest.setBucketName(mBucketName);
    uploadPartRequest.setKey(key);
    uploadPartRequest.setUploadId(uploadId);
    uploadPartRequest.setPartNumber(partNum);
    uploadPartRequest.setInputStream(inputStream);
    uploadPartRequest.setPartSize(size);
    return mClient.uploadPart(uploadPartRequest);
  }

  public void completeMultipartUpload(String key, String uploadId, List<PartETag> parts) {
    ZELog.powerstore.debug("Complete multipart "+uploadId+" object "+key);
    CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest();
    request.setUploadId(uploadId);
    request.setKey(key);
    request.setBucketName(mBucketName);
    request.setPartETags(parts);
    mClient.completeMultipartUpload(request);
  }

  /**
   * Aborts this bucket's multipart uploads started before now minus deltaMillis; e.g. 86,400,000
   * aborts those older than one day. A short-lived TransferManager is built for the call, and
   * shutdownNow(false) leaves the shared AmazonS3 client open.
   */
  public void deletePendingMultipart(long deltaMillis) {
    ZELog.powerstore.debug("Delete all pending multipart uploads");
    TransferManager tm = TransferManagerBuilder.standard().withS3Client(mClient).build();
    try {
      Date expiringDate = new Date(System.currentTimeMillis() - deltaMillis);
      tm.abortMultipartUploads(mBucketName, expiringDate);
    } finally {
      tm.shutdownNow(false);
    }
  }

  @Override
  public void touch(String directoryKey) {
    mCache.lock();
    try {
      if (!mCache.isPresent(directoryKey)) {
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentLength(0);
        upload(directoryKey, new ByteArrayInputStream(new byte[0]), objectMetadata);
      }
    } finally {
      mCache.unlock();
    }
  }

  public void deleteEmptyBucket() throws AmazonS3Exception {
    mClient.deleteBucket(mBucketName);
  }

  public boolean bucketExists() {
    return mClient.doesBucketExistV2(mBucketName);
  }

  /**
   * The empty prefix covers every key, so the bucket is emptied before it is deleted.
   */
  public void forceDelete() {
    emptyBucket("");
    deleteEmptyBucket();
  }
}
