/*
 * Most methods pass straight through to the wrapped client. The ranged get and upload build the
 * OSS request or metadata here, and touch is an upload of zero bytes. The base class is given the
 * wrapped client's bucket name, which the ranged get reads back through getBucketName().
 */
package com.jalretia.lib.vfs.alibaba;

import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleClient;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;
import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The client of one OSS bucket, as the S3-compatible file system uses it. The OSS requests are
 * made by the OSS client of com.tordara.jalretia.lib.vfs.alibaba.
 */
public class AlibabaClient extends AbstractS3CompatibleClient
{
  /**
   * Fully qualified because its simple name is the same as this class's.
   */
  private final com.tordara.jalretia.lib.vfs.alibaba.AlibabaClient mClient;

  public AlibabaClient(com.tordara.jalretia.lib.vfs.alibaba.AlibabaClient client)
  {
    super(client.getBucketName());
    mClient = client;
  }

  @Override
  public boolean checkAvailability()
  {
    return mClient.checkAvailability();
  }

  @Override
  public ObjectMetadataWrapper getMetadata(String key)
  {
    return mClient.getMetadata(key);
  }

  @Override
  protected Iterator<String> getKeysWithPrefix(String prefix, boolean includeAllSubKeys)
  {
    // includeAllSubKeys chooses between the wrapped client's two listings.
    return includeAllSubKeys ? mClient.getKeysWithPrefixIncludeAllSubKeys(prefix) : mClient.getKeysWithPrefix(prefix);
  }

  @Override
  public long copy(AbstractS3CompatibleFile source, AbstractS3CompatibleFile destination) throws VfsError
  {
    // Both bucket names are passed, so source and destination may be in different buckets; the
    // count is what the client's copy returns.
    return mClient.copy(source.getFileKey(), source.getBucketName(), destination.getFileKey(), destination.getBucketName());
  }

  @Override
  public boolean checkExists(@Nonnull String key)
  {
    return mClient.checkExists(key);
  }

  @Override
  public void delete(Iterator<String> keys)
  {
    mClient.delete(keys);
  }

  /**
   * The keys that could not be deleted.
   */
  public Collection<String> deleteAndGetNotDeleted(Iterator<String> keys)
  {
    // Not part of the base contract; unlike delete(Iterator), it reports the keys that remain.
    return mClient.deleteAndGetNotDeleted(keys);
  }

  @Override
  public void delete(String key)
  {
    mClient.delete(key);
  }

  @Override
  public void createBucket()
  {
    mClient.createBucket();
  }

  @Override
  public void abortMultipartUpload(String key, String uploadId)
  {
    mClient.abortMultipartUpload(key, uploadId);
  }

  @Override
  public void emptyBucket(String prefix, boolean includeVersioning)
  {
    mClient.emptyBucket(prefix, includeVersioning);
  }

  @Override
  public InputStream get(String key)
  {
    return mClient.get(key);
  }

  /**
   * The first bytes of the object, up to the given offset.
   */
  @Override
  public InputStream get(String key, int bound)
  {
    GetObjectRequest request = new GetObjectRequest(getBucketName(), key);
    // The range is sent as an HTTP Range header, whose end is inclusive, so a bound of 99 asks for
    // the first 100 bytes.
    request.setRange(0, bound);
    // Goes through the client's low-level access, because only a raw request carries a range.
    return mClient.getLowLevelAccess().getObject(request).getObjectContent();
  }

  public void upload(String key, InputStream content, long length)
  {
    ObjectMetadata metadata = new ObjectMetadata();
    // The length goes into the object metadata sent with the upload.
    metadata.setContentLength(length);
    mClient.upload(key, content, metadata);
  }

  /**
   * Writes an empty object at the key.
   */
  @Override
  public void touch(String key)
  {
    upload(key, new ByteArrayInputStream(new byte[0]), 0);
  }

  @Override
  public boolean equals(Object o)
  {
    // Two wrappers are equal when they wrap equal clients, and hashCode is based on the same
    // client, so the two methods agree.
    return o instanceof AlibabaClient && mClient.equals(((AlibabaClient) o).mClient);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(mClient);
  }
}
