/*
 * Carries out object storage operations against one bucket through the AWS SDK client it is given:
 * reads, uploads, copies, deletes, listings and multipart uploads. The bucket name is held by the
 * base class and used by every call except copy, which takes both buckets explicitly. A multipart
 * upload runs as initiateMultipartUpload, then uploadPart for each part, then
 * completeMultipartUpload with the part ETags; abortMultipartUpload discards it instead.
 * deletePendingMultipart aborts uploads left unfinished. Within this class, the stored
 * credentials, region and endpoint serve only equality and hashing.
 */
package com.tordara.jalretia.lib.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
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
import com.tordara.jalretia.lib.Utils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.s3.S3MetadataWrapper;
import com.jalretia.lib.s3.S3ObjectListingIterator;
import com.tordara.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleClient;
import com.tordara.jalretia.lib.vfs.s3compatible.ObjectMetadataWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class S3Client extends AbstractS3CompatibleClient {
	/**
	 * This is the number of keys per DeleteObjects request in delete(Iterator); S3 accepts at most
	 * 1000 keys in one such request.
	 */
	public static final int DELETE_REQUEST_SIZE = 500;
	
	private final AmazonS3Client mClient;
	private final String mAccessKey;
	private final String mSecret;
	private final Optional<Region> mRegion;
	private final Optional<String> mEndpoint;
	
	public S3Client(AmazonS3Client client, String bucketName, String accessKey, String secret,
	                Optional<Region> region, Optional<String> endpoint) {
		super(bucketName);
		
		mClient = client;
		mAccessKey = accessKey;
		mSecret = secret;
		mRegion = region;
		mEndpoint = endpoint;
	}
	
	@Override
	public boolean checkAvailability() {
		try {
			// Lists every bucket the credentials can see and succeeds only if one has this
			// client's bucket name; any exception is logged and reported as unavailable.
			List<Bucket> buckets = mClient.listBuckets();
			for (Bucket bucket : buckets) {
				if (bucket.getName().equals(mBucketName)) {
					return true;
				}
			}
		} catch (Exception e) {
			ZELog.core.warn(Utils.exceptionToString(e));
			return false;
		}
		return false;
	}
	
	
	@Override
	public InputStream get(String remotePath) {
		// The returned stream reads from the open HTTP connection, so the caller must close it to
		// release that connection.
		return mClient.getObject(mBucketName, remotePath).getObjectContent();
	}
	
	@Override
	public ObjectMetadataWrapper getMetadata(String remotePath) {
		return new S3MetadataWrapper(mClient.getObjectMetadata(mBucketName, remotePath));
	}
	
	/**
	 * Deletes the given keys in batches of {@link #DELETE_REQUEST_SIZE}.
	 *
	 * @param keys an {@link java.util.Iterator} of keys to delete
	 *
	 * @throws com.amazonaws.services.s3.model.AmazonS3Exception if any.
	 */
	@Override
	public void delete(Iterator<String> keys) throws AmazonS3Exception {
		DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(mBucketName);
		List<DeleteObjectsRequest.KeyVersion> deleteObjectsRequestKeys = new ArrayList<>();
		
		// Keys are sent as soon as a batch fills, so 1201 keys go out as requests of 500, 500 and
		// 201, and an empty iterator sends nothing. The list is cleared only after deleteObjects
		// returns, so a failure partway through leaves earlier batches deleted and sends no later
		// ones.
		while (keys.hasNext()) {
			deleteObjectsRequestKeys.add(new DeleteObjectsRequest.KeyVersion(keys.next()));
			if (deleteObjectsRequestKeys.size() >= DELETE_REQUEST_SIZE) {
				deleteObjectsRequest.setKeys(deleteObjectsRequestKeys);
				mClient.deleteObjects(deleteObjectsRequest);
				deleteObjectsRequestKeys.clear();
			}
		}
		
		if (!deleteObjectsRequestKeys.isEmpty()) {
			deleteObjectsRequest.setKeys(deleteObjectsRequestKeys);
			mClient.deleteObjects(deleteObjectsRequest);
		}
	}
	
	/**
	 * Delete given object. It does nothing, if object is not found
	 *
	 * @param remotePath a {@link String} to delete
	 *
	 * @throws AmazonS3Exception if any exception except NOT_FOUND is occurred
	 */
	@Override
	public void delete(String remotePath) throws AmazonS3Exception {
		try {
			mClient.deleteObject(mBucketName, remotePath);
		} catch (AmazonS3Exception e) {
			// A missing object is treated as already deleted; any other status is rethrown.
			if (e.getStatusCode() != 404) {
				throw e;
			}
		}
	}
	
	@Override
	protected Iterator<String> getKeysWithPrefix(String prefix, boolean includeSubdirList) {
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
		listObjectsRequest.setBucketName(mBucketName);
		// Setting the marker to the prefix makes the listing start after the key equal to the
		// prefix, so that key itself is left out.
		listObjectsRequest.setMarker(prefix);
		listObjectsRequest.setPrefix(prefix);
		// With the delimiter set, only keys directly under the prefix are listed, and deeper keys
		// are rolled up at the next slash.
		if (!includeSubdirList) {
			listObjectsRequest.setDelimiter("/");
		}
		return new S3ObjectListingIterator(mClient, listObjectsRequest);
	}
	
	
	public PutObjectResult upload(@Nonnull String remotePath,
	                              @Nonnull InputStream inputStream,
	                              @Nonnull ObjectMetadata objectMetadata) {
		// Uses the Standard storage class when none is given.
		return upload(remotePath, inputStream, objectMetadata, StorageClass.Standard);
	}
	
	public PutObjectResult upload(@Nonnull String remotePath,
	                              @Nonnull InputStream inputStream,
	                              @Nonnull ObjectMetadata objectMetadata,
	                              @Nonnull StorageClass storageClass) {
		PutObjectRequest putObjectRequest =
				new PutObjectRequest(mBucketName, remotePath, inputStream, objectMetadata);
		putObjectRequest.setStorageClass(storageClass);
		return mClient.putObject(putObjectRequest);
	}
	
	@Override
	public long copy(String src, String srcBucket, String dst, String dstBucket) {
		// Returns the size of the new copy, fetched by a separate metadata request after the copy.
		mClient.copyObject(srcBucket, src, dstBucket, dst);
		return mClient.getObjectMetadata(dstBucket, dst).getContentLength();
	}
	
	
	@Override
	public boolean checkExists(@Nonnull String remotePath)
			throws com.amazonaws.services.s3.model.AmazonS3Exception {
		try {
			// A metadata request tests existence without downloading content. A 404 means the
			// object is absent, and any other error is rethrown.
			mClient.getObjectMetadata(mBucketName, remotePath);
			return true;
		} catch (AmazonS3Exception e) {
			if (e.getStatusCode() == 404) {
				return false;
			}
			throw e;
		}
	}
	
	
	/**
	 * Two clients are equal when they use the same access key and secret and either both have the
	 * same region or both have the same endpoint; the bucket name is not compared. For example,
	 * two clients with identical credentials, where one has only a region and the other only an
	 * endpoint, are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		S3Client s3Client = (S3Client) o;
		
		return Objects.equals(mAccessKey, s3Client.mAccessKey)
				&& Objects.equals(mSecret, s3Client.mSecret)
				&& ((mRegion.isPresent() && s3Client.mRegion.isPresent()
				&& mRegion.get().equals(s3Client.mRegion.get()))
				|| (mEndpoint.isPresent() && s3Client.mEndpoint.isPresent()
				&& mEndpoint.get().equals(s3Client.mEndpoint.get())));
	}
	
	/**
	 * Hashes only the credentials, which equal clients always share.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mAccessKey, mSecret);
	}
	
	@Override
	public void createBucket() {
		// Creates the bucket only when no listed bucket has this name.
		for (Bucket bucket : mClient.listBuckets()) {
			if (bucket.getName().equals(mBucketName)) {
				return;
			}
		}
		mClient.createBucket(mBucketName);
	}
	
	@Override
	public void emptyBucket(String prefix, boolean includeVersioning) {
		// Object listings are paginated, so follow every truncated batch.
		ObjectListing objectListing = mClient.listObjects(mBucketName, prefix);
		while (true) {
			for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
				// The object whose key equals the prefix is kept, and every other key under the
				// prefix is deleted with one request per key.
				if (!prefix.equals(objectSummary.getKey())) {
					mClient.deleteObject(mBucketName, objectSummary.getKey());
				}
			}
			if (objectListing.isTruncated()) {
				objectListing = mClient.listNextBatchOfObjects(objectListing);
			} else {
				break;
			}
		}
		// The version pass lists only keys under the prefix. It deletes every version of each of
		// those keys except the key equal to the prefix.
		if (includeVersioning) {
			VersionListing list =
					mClient.listVersions(new ListVersionsRequest().withBucketName(mBucketName)
					                                              .withPrefix(prefix));
			while (true) {
				for (S3VersionSummary s : list.getVersionSummaries()) {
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
	 * Starts a multipart upload whose id must be passed to uploadPart, completeMultipartUpload or
	 * abortMultipartUpload for the same remote path.
	 */
	public InitiateMultipartUploadResult initiateMultipartUpload(String remotePath,
	                                                             StorageClass storageClass) {
		InitiateMultipartUploadRequest req =
				new InitiateMultipartUploadRequest(mBucketName, remotePath);
		req.setStorageClass(storageClass);
		return mClient.initiateMultipartUpload(req);
	}
	
	@Override
	public void abortMultipartUpload(String remotePath,
	                                 String uploadId) {
		AbortMultipartUploadRequest abortRequest =
				new AbortMultipartUploadRequest(mBucketName, remotePath, uploadId);
		mClient.abortMultipartUpload(abortRequest);
	}
	
	public UploadPartResult uploadPart(String remotePath,
	                                   String uploadId,
	                                   int partNumber,
	                                   long partSize,
	                                   InputStream partInputStream) {
		UploadPartRequest uploadPartRequest = new UploadPartRequest();
		uploadPartRequest.setBucketName(mBucketName);
		uploadPartRequest.setKey(remotePath);
		uploadPartRequest.setUploadId(uploadId);
		// S3 part numbers run from 1 to 10000 and decide the order of the parts in the final
		// object.
		uploadPartRequest.setPartNumber(partNumber);
		uploadPartRequest.setInputStream(partInputStream);
		uploadPartRequest.setPartSize(partSize);
		return mClient.uploadPart(uploadPartRequest);
	}
	
	public void completeMultipartUpload(String remotePath,
	                                    String uploadId,
	                                    List<PartETag> parts) {
		CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest();
		compRequest.setUploadId(uploadId);
		compRequest.setKey(remotePath);
		compRequest.setBucketName(mBucketName);
		// The list needs the ETag from each uploadPart result, and S3 assembles only the parts
		// listed here.
		compRequest.setPartETags(parts);
		mClient.completeMultipartUpload(compRequest);
	}
	
	public void deletePendingMultipart(long olderThanMsec) {
		TransferManager tm = TransferManagerBuilder.standard()
		                                           .withS3Client(mClient)
		                                           .build();
		
		// Aborts uploads started before now minus the given age; for example, 86400000 aborts
		// those started more than a day ago.
		Date olderThan = new Date(System.currentTimeMillis() - olderThanMsec);
		tm.abortMultipartUploads(mBucketName, olderThan);
	}
}
