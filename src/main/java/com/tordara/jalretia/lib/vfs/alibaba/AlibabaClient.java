/*
 * Adapts an OSS SDK client to the shared S3-compatible client contract. Each read, write, delete,
 * listing and multipart call is aimed at the one bucket name handed to the superclass. Calls go
 * straight to the SDK on the caller's thread, and only checkAvailability catches SDK exceptions.
 * Bulk deletes gather keys into batches of up to 1000, which deleteRequest sends and then checks
 * against the deletions the service reports. A multipart upload starts with
 * initiateMultipartUpload, then calls uploadPart for each part with the returned upload id, and
 * ends with completeMultipartUpload using the collected part ETags, or with abortMultipartUpload.
 */
package com.tordara.jalretia.lib.vfs.alibaba;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.ListVersionsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.OSSVersionSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.aliyun.oss.model.VersionListing;
import com.tordara.jalretia.lib.Utils;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleClient;
import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Wrapper for Aliyun/oss sdk.
 */
public class AlibabaClient extends AbstractS3CompatibleClient {

  static {
    // Lowers the SDK's logger named com.aliyun.oss to ERROR once, when the class loads; the cast
    // needs commons-logging to return a Log4J-backed logger for that name.
    org.apache.log4j.Logger
      logger =
      ((org.apache.commons.logging.impl.Log4JLogger) org.apache.commons.logging.LogFactory.getLog(
        "com.aliyun.oss")).getLogger();
    logger.setLevel(org.apache.log4j.Level.ERROR);
  }

  /////////////////////////////
  // Fields
  /////////////////////////////

  private final OSSClient mClient;
  /**
   * Credentials, URL and region are held only so equals and hashCode can compare clients; every
   * request goes through mClient.
   */
  private final String mAccessKey;
  private final String mSecret;
  private final Optional<String> mUrl;
  private final Optional<String> mRegion;

  /////////////////////////////
  // Constructors
  /////////////////////////////

  /**
   * Create a new instance of AlibabaClient.
   * <p>
   * Does not perform any network calls
   *
   * @param client
   * @param bucketName
   * @param accessKey
   * @param secret
   * @param url
   * @param region
   */
  public AlibabaClient(
    final OSSClient client,
    final String bucketName,
    final String accessKey,
    final String secret,
    final Optional<String> url,
    final Optional<String> region
  ) {
    // The superclass keeps the bucket name as mBucketName, which the requests below target.
    super(bucketName);
    mClient = client;
    mAccessKey = accessKey;
    mSecret = secret;
    mUrl = url;
    mRegion = region;
  }

  public OSSClient getLowLevelAccess() {
    return mClient;
  }

  /////////////////////////////
  // Public APIs
  /////////////////////////////

  @Override
  public boolean checkAvailability() {
    // The service counts as available when the configured bucket appears in the account's bucket
    // list; any exception is logged and reported as false rather than thrown.
    try {
      final List<Bucket> bucketList = mClient.listBuckets();
      for (final Bucket b : bucketList) {
        if (b.getName().equals(mBucketName)) {
          return true;
        }
      }
      return false;
    } catch (final Exception e) {
      ZELog.core.warn(Utils.exceptionToString(e));
      return false;
    }
  }

  /**
   * {@inheritDoc}
   * @param key
   * @return
   */
  @Override
  public InputStream get(final String key) {
    // The returned stream reads the object's body, and closing it is left to the caller.
    return mClient.getObject(mBucketName, key).getObjectContent();
  }

  @Override
  public ObjectMetadataWrapper getMetadata(final String key) {
    // Wraps the SDK metadata so callers see the S3-compatible metadata type.
    return new AlibabaMetadataWrapper(mClient.getObjectMetadata(mBucketName, key));
  }

  /**
   * Sends one batch delete and moves every key the response does not list as deleted into
   * notDeleted; for example, a batch [a, b, c] with deleted [a, c] adds b.
   */
  private void deleteRequest(
    final List<String> toDelete,
    final Collection<String> notDeleted
  ) {
    final DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(mBucketName);
    deleteObjectsRequest.setKeys(toDelete);
    final DeleteObjectsResult deleteObjectsResult = mClient.deleteObjects(deleteObjectsRequest);
    toDelete.removeAll(deleteObjectsResult.getDeletedObjects());
    //If there are items not deleted report them
    notDeleted.addAll(toDelete);
    // Emptying the list lets the loops in delete and deleteAndGetNotDeleted refill it for the next
    // batch.
    toDelete.clear();
  }

  @Override
  public void delete(final Iterator<String> keyIterator) {
    final Collection<String> notDeleted = new HashSet<>();
    final List<String> toDelete = new ArrayList<>();
    while (keyIterator.hasNext()) {
      toDelete.add(keyIterator.next());
      // Flushes every 1000 keys, the per-request batch size: 2500 keys go out as 1000, then 1000,
      // then the 500 left for the final flush.
      if (toDelete.size() >= 1000) {
        deleteRequest(toDelete, notDeleted);
      }
    }
    if (!toDelete.isEmpty()) {
      deleteRequest(toDelete, notDeleted);
    }
    // Failures from all batches are gathered first, so every batch is attempted before one
    // exception lists each key that was not removed.
    if (!notDeleted.isEmpty()) {
      throw new OSSException("Cannot delete objects: " + String.join(", ", notDeleted));
    }
  }

  /**
   * Uses the same batching as delete(Iterator) but returns the keys that were not removed instead
   * of throwing; the set is empty when all keys went, and duplicate keys collapse.
   */
  public Collection<String> deleteAndGetNotDeleted(final Iterator<String> keyIterator) {
    final Collection<String> notDeleted = new HashSet<>();
    final List<String> toDelete = new ArrayList<>();
    while (keyIterator.hasNext()) {
      toDelete.add(keyIterator.next());
      if (toDelete.size() >= 1000) {
        deleteRequest(toDelete, notDeleted);
      }
    }
    if (!toDelete.isEmpty()) {
      deleteRequest(toDelete, notDeleted);
    }
    return notDeleted;
  }

  /**
   * {@inheritDoc}
   *
   * @param key
   * @throws OSSException
   * @throws ClientException
   */
  @Override
  public void delete(final String key) throws OSSException, ClientException {
    mClient.deleteObject(mBucketName, key);
  }

  /**
   * Return all the keys that have this prefix
   *
   * @param key
   * @param deep
   * @return Iterator<String>
   */
  @Override
  protected Iterator<String> getKeysWithPrefix(final String key, final boolean deep) {
    // Lists keys under the prefix lazily through AlibabaObjectListingIterator.
    final ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
    listObjectsRequest.setBucketName(mBucketName);
    // Using the prefix as the marker starts the listing after the key equal to the prefix, so that
    // key itself is not returned.
    listObjectsRequest.setMarker(key);
    listObjectsRequest.setPrefix(key);
    if (!deep) {
      // Without deep, the slash delimiter makes the service roll keys below the first level into
      // common prefixes instead of returning them as objects.
      listObjectsRequest.setDelimiter("/");
    }
    return new AlibabaObjectListingIterator(mClient, listObjectsRequest);
  }

  /**
   * {@inheritDoc}
   *
   * @param key
   * @param inputStream
   */
  public PutObjectResult upload(
    @Nonnull final String key,
    @Nonnull final InputStream inputStream,
    @Nonnull final ObjectMetadata metadata
  ) {
    // Single-request upload; the metadata is stored with the object, and AlibabaDirectory passes a
    // content length of 0 here for its empty marker objects.
    final PutObjectRequest putObjectRequest = new PutObjectRequest(mBucketName, key,
      inputStream,
      metadata
    );

    return mClient.putObject(putObjectRequest);
  }

  @Override
  public long copy(
    final String src, final String srcBucket, final String dst,
    final String dstBucket
  ) {
    // The returned size comes from a second request after the copy, which reads dst's metadata
    // from the destination bucket.
    mClient.copyObject(srcBucket, src, dstBucket, dst);
    return mClient.getObjectMetadata(dstBucket, dst).getContentLength();
  }


  @Override
  public boolean checkExists(@Nonnull final String path) throws OSSException, ClientException {
    // Existence is checked in the configured bucket only.
    return mClient.doesObjectExist(mBucketName, path);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final AlibabaClient alibabaClient = (AlibabaClient) o;
    // Two clients are equal when access key and secret match and either both regions are present
    // and equal or both URLs are present and equal; the bucket name is not compared. For example,
    // equal credentials with both regions absent and different URLs give false.
    return Objects.equals(mAccessKey, alibabaClient.mAccessKey) &&
      Objects.equals(mSecret, alibabaClient.mSecret) && (
      (mRegion.isPresent() && alibabaClient.mRegion.isPresent() &&
        mRegion.get().equals(alibabaClient.mRegion.get())) ||
        (mUrl.isPresent() && alibabaClient.mUrl.isPresent() &&
          mUrl.get().equals(alibabaClient.mUrl.get()))
    );
  }

  @Override
  public int hashCode() {
    // Hashes only the two fields that equals always compares, so equal clients get equal hashes.
    return Objects.hash(mAccessKey, mSecret);
  }

  @Override
  public void createBucket() {
    // Skips creation when a bucket with this name is already listed, so repeated calls send no
    // second create.
    for (final Bucket bucket : mClient.listBuckets()) {
      if (bucket.getName().equals(mBucketName)) {
        //Already exists do not create Again
        return;
      }
    }
    mClient.createBucket(mBucketName);
  }

  @Override
  public void emptyBucket(final String prefix, final boolean includeVersioning) {
    // Deletes the current objects under prefix page by page, sparing only the object whose key
    // equals prefix.
    ObjectListing objectListing = mClient.listObjects(mBucketName, prefix);
    while (true) {
      for (final OSSObjectSummary summary : objectListing.getObjectSummaries()) {
        if (!prefix.equals(summary.getKey())) {
          mClient.deleteObject(mBucketName, summary.getKey());
        }
      }
      // Stops when the listing is complete, or when the next marker equals the current one, which
      // would otherwise fetch the same page again.
      if (!objectListing.isTruncated() || objectListing.getNextMarker().equals(objectListing.getMarker())) {
        break;
      } else {
        // Each later page resumes from the previous page's next marker, with a null delimiter so
        // nested keys are included.
        objectListing = mClient.listObjects(
          new ListObjectsRequest(mBucketName, prefix, objectListing.getNextMarker(), null, null));
      }
    }
    // The version pass removes every version of the keys under prefix, except the key equal to
    // prefix itself.
    if (includeVersioning) {
      VersionListing list = mClient.listVersions(
        new ListVersionsRequest()
          .withBucketName(mBucketName)
          .withPrefix(prefix));
      // Version pages are followed with both the next key marker and the next version id marker,
      // because one key's versions can span pages.
      while (true) {
        for (final Iterator<?> iterator = list.getVersionSummaries().iterator(); iterator.hasNext(); ) {
          final OSSVersionSummary vs = (OSSVersionSummary) iterator.next();
          if (!vs.getKey().equals(prefix)) {
            mClient.deleteVersion(mBucketName, vs.getKey(), vs.getVersionId());
          }
        }
        if (!list.isTruncated()) {
          break;
        } else {
          list = mClient.listVersions(
            new ListVersionsRequest()
              .withBucketName(mBucketName)
              .withPrefix(prefix)
              .withKeyMarker(list.getNextKeyMarker())
              .withVersionIdMarker(list.getNextVersionIdMarker()));
        }
      }
    }
  }

  /**
   * First step of a multipart upload; the result holds the upload id that uploadPart,
   * completeMultipartUpload and abortMultipartUpload need.
   */
  public InitiateMultipartUploadResult initiateMultipartUpload(final String key) {
    InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(
      mBucketName,
      key
    );
    return mClient.initiateMultipartUpload(request);
  }

  @Override
  public void abortMultipartUpload(String key, String uploadId) {
    AbortMultipartUploadRequest
      abortMultipartUploadRequest = new AbortMultipartUploadRequest(
      mBucketName,
      key,
      uploadId
    );
    // Tells the service to discard this upload id and the parts already uploaded for it.
    mClient.abortMultipartUpload(abortMultipartUploadRequest);
  }

  /**
   * Uploads one numbered part of the given size from the stream; the part ETag in the result, with
   * its part number, goes into the list for completeMultipartUpload.
   */
  public UploadPartResult uploadPart(
    String key, String uploadId, int partNum, long size, InputStream inputStream
  ) {
    UploadPartRequest uploadPartRequest = new UploadPartRequest();
    uploadPartRequest.setBucketName(mBucketName);
    uploadPartRequest.setKey(key);
    uploadPartRequest.setUploadId(uploadId);
    uploadPartRequest.setPartNumber(partNum);
    uploadPartRequest.setInputStream(inputStream);
    uploadPartRequest.setPartSize(size);
    return mClient.uploadPart(uploadPartRequest);

  }

  /**
   * Joins the listed parts, given as the ETags returned by uploadPart, into the final object at
   * key.
   */
  public void completeMultipartUpload(
    String key, String uploadId,
    List<PartETag> parts
  ) {
    CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
      mBucketName, key, uploadId, parts
    );
    mClient.completeMultipartUpload(completeMultipartUploadRequest);
  }

}
